/*
 * German message table, which ResourceBundle picks for German locales; a key missing here is
 * looked up in the default table, so its keys mirror the seven there.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import java.util.ListResourceBundle;

public class TccResources_de extends ListResourceBundle {
	static final Object[][] CONTENTS = {
		{"I0_TCC_Helper",			 	"SGD-Client-Helper"},
		{"E1_CannotConnectToTCC",		"Verbindung zum SGD-Client an Port {0} kann nicht hergestellt werden"},
		{"E0_CannotStartTCC",			"Starten des SGD-Clients nicht m\u00f6glich"},
		{"E0_NoTCCDirectory",			"Installationsverzeichnis des SGD-Clients kann nicht bestimmt werden"},
		{"E0_MissingVersionNumber",		"Versionsnummer des SGD-Clients fehlt"},
		{"E1_CannotInstallTCC",			"SGD-Client kann nicht installiert werden in:\n\n{0}"},
		{"E0_TCCInstallationFailed",	"Installation des SGD-Clients fehlgeschlagen"}
	};
	
    public Object[][] getContents() {
		return CONTENTS;
	}
    
}
