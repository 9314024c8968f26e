/*
 * Marks character applications, which getPlacement sends to the emulated placement rule.
 */
package com.lorranix.tta.client.webtop;

import java.util.Hashtable;

public class CharacterApplication extends Application {
    protected CharacterApplication(Hashtable props) {
        super(props);
    }
}
