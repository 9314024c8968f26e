/*
 * Default message table, which ResourceBundle falls back to when no table for the user's locale
 * matches; each row pairs a key with its text.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import java.util.ListResourceBundle;

public class TccResources extends ListResourceBundle {
	/**
	 * The digit after the letter in each key matches the number of {n} placeholders in its text:
	 * E1 entries hold {0}, while E0 and I0 entries hold none.
	 */
	static final Object[][] CONTENTS = {
		{"I0_TCC_Helper",				"SGD Client Helper"},
		{"E1_CannotConnectToTCC",		"Cannot connect to the SGD Client on port {0}"},
		{"E0_CannotStartTCC",			"Cannot start the SGD Client"},
		{"E0_NoTCCDirectory",			"Cannot determine the SGD Client installation directory"},
		{"E0_MissingVersionNumber",		"Missing the SGD Client version number"},
		{"E1_CannotInstallTCC",			"Cannot install the SGD Client in:\n\n{0}"},
		{"E0_TCCInstallationFailed",	"Failed to install the SGD Client"}
	};
	
    public Object[][] getContents() {
		return CONTENTS;
	}
    
}
