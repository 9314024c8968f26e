/*
 * Traditional Chinese table, chosen for "zh" settings of five or more characters whose region
 * letters are not "cn".
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_zh_TW extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "錯誤 - {0}" },
		 {"I0_LabelCancel",  "取消" },
		 {"I0_LabelOK",  "確定" },
		 {"I1_TitleQuestion",  "問題 - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
