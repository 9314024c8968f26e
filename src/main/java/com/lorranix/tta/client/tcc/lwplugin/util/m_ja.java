/*
 * Japanese message table, chosen for language settings starting with "ja"; its keys match the base
 * table.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_ja extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "エラー - {0}" },
		 {"I0_LabelCancel",  "取消し" },
		 {"I0_LabelOK",  "了解" },
		 {"I1_TitleQuestion",  "質問 - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
