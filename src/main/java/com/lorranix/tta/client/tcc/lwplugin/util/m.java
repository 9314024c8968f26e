/*
 * English message table used when no language variant applies; {0} is filled by MessageFormat from
 * the caller's arguments.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.ListResourceBundle;

public class m extends ListResourceBundle {

	static final Object[][] contents = {
		 {"E1_TitleError",  "Error - {0}" },
		 {"I0_LabelCancel",  "Cancel" },
		 {"I0_LabelOK",  "OK" },
		 {"I1_TitleQuestion",  "Question - {0}" },
	};

	@Override
	public Object[][] getContents() {
		return contents;
	}
}
