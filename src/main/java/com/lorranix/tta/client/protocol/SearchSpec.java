/*
 * Holds search options for LdapSearchRequest: a critical flag, written as the search-up byte; an
 * info level; and an optional one-element array whose entry is used as the filter, where null
 * attributes mean match all.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.StringValue;

public class SearchSpec {

    private int level = 1;
    private StringValue[] attributes;
    private boolean critical = false;


    public SearchSpec(boolean isCritical, int infoLevel) {
        critical = isCritical;
        level = infoLevel;
        attributes = null;
    }


    public SearchSpec(boolean isCritical, int infoLevel, String query) {
        critical = isCritical;
        level = infoLevel;
        attributes = new StringValue[1];
        attributes[0] = new StringValue(query);
    }


    public StringValue[] getAttributes() {
        return attributes;
    }


    public boolean isCritical() {
        return critical;
    }


    public int getLevel() {
        return level;
    }
}
