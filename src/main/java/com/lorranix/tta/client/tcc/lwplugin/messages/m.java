/*
 * Default bundle holding four English message keys; the title entries take one {0} argument,
 * filled in when arguments are supplied.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.util.ListResourceBundle;

public class m extends ListResourceBundle {
    
    static final Object[][] MESSAGES = {
        {"E1_TitleError", "Error - {0}"},
        {"I0_LabelCancel", "Cancel"},
        {"I0_LabelOK", "OK"},
        {"I1_TitleQuestion", "Question - {0}"},
    };
    
    public Object[][] getContents() {
        return MESSAGES;
    }
}
