/*
 * French message table, which ResourceBundle picks for French locales, with the same seven keys as
 * the default table.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import java.util.ListResourceBundle;

public class TccResources_fr extends ListResourceBundle {
	static final Object[][] CONTENTS = {
		{"I0_TCC_Helper",			 	"Assistant du client SGD"},
		{"E1_CannotConnectToTCC",		 "Impossible de se connecter au client SGD sur le port {0}"},
		{"E0_CannotStartTCC",			 "Impossible de d\u00e9marrer le client SGD"},
		{"E0_NoTCCDirectory",			 "Impossible de d\u00e9terminer le r\u00e9pertoire d'installation du client SGD"},
		{"E0_MissingVersionNumber",		 "Num\u00e9ro de version du client SGD manquant"},
		{"E1_CannotInstallTCC",			 "Impossible d''installer le client SGD dans\u00a0:\n\n{0}"},
		{"E0_TCCInstallationFailed",	 "Echec de l'installation du client SGD"}
	};
	
    public Object[][] getContents() {
		return CONTENTS;
	}
    
}
