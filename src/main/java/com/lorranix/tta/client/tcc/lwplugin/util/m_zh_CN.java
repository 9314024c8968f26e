/*
 * Simplified Chinese table, chosen for "zh" settings whose region letters are "cn" or that are
 * under five characters.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m_zh_CN extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "错误 - {0}" },
		 {"I0_LabelCancel",  "取消" },
		 {"I0_LabelOK",  "确定" },
		 {"I1_TitleQuestion",  "问题 - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
