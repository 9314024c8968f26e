/*
 * Supplies the client's English UI texts as a ListResourceBundle: labels, frame titles whose {0}
 * placeholder is filled by the caller, and a connection error that takes the server host and port
 * as {0} and {1}.
 */
package com.lorranix.tta.client.applet.print;

import java.util.ListResourceBundle;

public class ClientMessages extends ListResourceBundle {
    /**
     * Returns the shared static table itself, not a copy.
     */
    public Object[][] getContents() {
	return contents;
    }

    /**
     * Key-value pairs; the comments inside group the keys as labels, frame titles and error
     * messages.
     */
    static final Object[][] contents = {

        /* Labels */
        { "I0_TCC", "Lorranix Client Component" },
        { "I0_OptionsNoLogging", "No logging" },
        { "I0_OptionsLogErrors", "Errors only" },
        { "I0_OptionsLogWarnings", "Errors and Warnings only" },
        { "I0_OptionsLogAll", "All" },
        { "I0_OptionsLogging", "You can select the level of logging information that will be produced:" },
        { "I0_OptionsReconnect", "You can specify what to do when the connection to the server is lost unexpectedly:" },
        { "I0_OptionsReconnectAlways", "Always reconnect" },
        { "I0_OptionsReconnectAsk", "Ask me if I want to reconnect" },
        { "I0_OptionsReconnectNever", "Never reconnect" },
        { "I0_OptionsReconnectAttempts", "Number of reconnection attempts:" },
        { "I0_OptionsReconnectWait", "Seconds between reconnection attempts:" },
        { "I0_ReconnectYes",   "Reconnect" },
        { "I0_ReconnectNo",    "Do Not Reconnect" },
        { "I0_ReconnectQuestion", "The connection to the server has been lost.  Do you wish to reconnect?" },

        /* Frame titles */
        { "I1_ConnectionInfo", "Connection Info - {0}" },
        { "I1_Options", "Options - {0}" },
        { "I1_EventLog", "Event Log - {0}" },

        /* Error messages */
        { "E2_CannotConnectToServer", "Cannot connect to the Lorranix server {0}:{1}" }
    };
}
