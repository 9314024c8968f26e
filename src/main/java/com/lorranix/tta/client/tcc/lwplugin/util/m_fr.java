/*
 * French message table, chosen for language settings starting with "fr"; it holds the same four
 * keys as the base table.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_fr extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "Erreur - {0}" },
		 {"I0_LabelCancel",  "Annuler" },
		 {"I0_LabelOK",  "OK" },
		 {"I1_TitleQuestion",  "Question - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
