/*
 * Supplies German message texts under fixed keys as a ListResourceBundle, which reads the key and
 * text pairs through getContents.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TCCMessages extends ListResourceBundle {
	
	/**
	 * Each row pairs a key with its text. Texts under E1 keys hold a {0} slot for one argument,
	 * while the E0 and I0 texts hold none.
	 */
	static final Object[][] MESSAGES = {
		{ "E0_CannotStartTCC",               //NOI18N
		  "Starten des SGD-Clients nicht m\u00f6glich" },  //NOI18N
			
		{ "E0_MissingVersionNumber",         //NOI18N
		  "Versionsnummer des SGD-Clients fehlt" }, //NOI18N
			  
		{ "E0_NoTCCDirectory",               //NOI18N
		  "Installationsverzeichnis des SGD-Clients kann nicht bestimmt werden." },  //NOI18N
		  
		{ "E0_TCCInstallationFailed",        //NOI18N
		  "Installation des SGD-Clients fehlgeschlagen" },    //NOI18N

		{ "E1_CannotConnectToTCC",           //NOI18N
		  "Verbindung zum SGD-Client an Port {0} kann nicht hergestellt werden" }, //NOI18N
		{ "E1_CannotInstallTCC",             //NOI18N
		  "SGD-Client kann nicht installiert werden in:\n\n{0}" }, //NOI18N
		
		{ "I0_TCC_Helper",                   //NOI18N
		  "SGD-Client-Helper" }, //NOI18N
	};

	
	@Override
	public Object[][] getContents() {
		// Hands out the package-visible array itself, not a copy.
		return MESSAGES;
	}
}
