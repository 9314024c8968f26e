/*
 * Japanese message table, which ResourceBundle picks for Japanese locales, with the same seven
 * keys as the default table.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import java.util.ListResourceBundle;

// WARNING: CHECK ENCODING TYPE WHEN EDITING JAPANESE STRINGS
public class TccResources_ja extends ListResourceBundle {
	/**
	 * Unlike the other tables, these strings are raw non-ASCII text, so the compiler must read
	 * this file in the encoding it was saved in.
	 */
	static final Object[][] CONTENTS = {
		{"I0_TCC_Helper",			 	"SGD クライアントヘルパー"},
		{"E1_CannotConnectToTCC",		 "ポート {0} で SGD クライアントに接続できません"},
		{"E0_CannotStartTCC",			 "SGD クライアントを起動できません"},
		{"E0_NoTCCDirectory",			 "SGD クライアントのインストールディレクトリを検出できません"},
		{"E0_MissingVersionNumber",		 "SGD クライアントのバージョン番号がありません"},
		{"E1_CannotInstallTCC",			 "次の場所に SGD クライアントをインストールできません:\n\n{0}"},
		{"E0_TCCInstallationFailed",	 "SGD クライアントのインストールに失敗しました"}
	};
	
    public Object[][] getContents() {
		return CONTENTS;
	}

}
