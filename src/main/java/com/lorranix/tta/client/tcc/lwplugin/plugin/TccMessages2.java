package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages2 extends ListResourceBundle {

    /**
     * The same eight keys appear in every localised bundle in this package.
     */
    final static Object[][] messages = {
	    { "I0_TCC_Helper", "SGD Client Helper" },

	    { "E0_NoTCCDirectory", "Cannot determine the SGD Client installation directory" },
	    { "E0_MissingVersionNumber", "Missing the SGD Client version number" },
	    { "E0_CannotStartTCC", "Cannot start the SGD Client" },
	    { "E0_TCCInstallationFailed", "Failed to install the SGD Client" },

	    { "E1_CannotInstallTCC", "Cannot install the SGD Client in:\n\n{0}" },
    	    { "E1_CannotConnectToTCC", "Cannot connect to the SGD Client on port {0}" },
    };
    
    public Object[][] getContents() { return messages; }
}
