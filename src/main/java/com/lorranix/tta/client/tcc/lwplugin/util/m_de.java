/*
 * German message table, chosen for language settings starting with "de"; it holds the same four
 * keys as the base table.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_de extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "Fehler – {0}" },
		 {"I0_LabelCancel",  "Abbrechen" },
		 {"I0_LabelOK",  "OK" },
		 {"I1_TitleQuestion",  "Frage – {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
