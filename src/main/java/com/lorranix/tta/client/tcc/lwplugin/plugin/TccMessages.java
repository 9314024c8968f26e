/*
 * Supplies French message texts as a resource bundle, so that ResourceBundle lookups by string key
 * return the French wording shown to the user.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages extends ListResourceBundle {
	/**
	 * Each row pairs a key with its text, and texts containing {0} hold a placeholder for one
	 * argument.
	 */
	static final Object[][] MESSAGES =
	{
		{"E0_CannotStartTCC",       "Impossible de démarrer le client SGD"},
		{"E0_MissingVersionNumber", "Numéro de version du client SGD manquant"},
		{"E0_NoTCCDirectory",       "Impossible de déterminer le répertoire d'installation du client SGD"},
		{"E0_TCCInstallationFailed", "Échec de l'installation du client SGD"},
		{"E1_CannotConnectToTCC",   "Impossible de se connecter au client SGD sur le port {0}"},
		{"E1_CannotInstallTCC",     "Impossible d'\'installer le client SGD dans\u00A0:\n\n{0}"},
		{"I0_TCC_Helper",           "Assistant du client SGD"}
	};

	@Override
	public Object[][] getContents() {
		// Returns the shared array itself, which ListResourceBundle reads on first lookup to build
		// its key table.
		return MESSAGES;
	}
}
