/*
 * Korean message table, chosen for language settings starting with "ko"; its keys match the base
 * table.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_ko extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "오류 - {0}" },
		 {"I0_LabelCancel",  "취소" },
		 {"I0_LabelOK",  "확인" },
		 {"I1_TitleQuestion",  "질문 - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
