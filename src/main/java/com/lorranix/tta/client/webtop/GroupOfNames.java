/*
 * Represents a group or organization entry, loaded exactly like the base object with no extra
 * fields.
 */
package com.lorranix.tta.client.webtop;

import java.util.Hashtable;

public class GroupOfNames extends WebtopObject2 {
    protected GroupOfNames(Hashtable props) {
        super(props);
    }

    public void load(Hashtable props) {
        super.load(props);
    }

}
