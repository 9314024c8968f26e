/*
 * A ListResourceBundle for the Japanese locale that maps the eight shared message keys to Japanese
 * text.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages_ja extends ListResourceBundle {

    /**
     * The helper title stays in English. The E1 messages keep their {0} for the directory or port
     * argument.
     */
    final static Object[][] messages = {
	    { "I0_TCC_Helper", "SGD Client Helper" },

	    { "E0_NoTCCDirectory", "SGD クライアントのインストールディレクトリを検出できません" },
	    { "E0_MissingVersionNumber", "SGD クライアントのバージョン番号がありません" },
	    { "E0_CannotStartTCC", "SGD クライアントを起動できません" },
	    { "E0_TCCInstallationFailed", "SGD クライアントのインストールに失敗しました" },

	    { "E1_CannotInstallTCC", "次の場所に SGD クライアントをインストールできません:\n\n{0}" },
	    { "E1_CannotConnectToTCC", "ポート {0} で SGD クライアントに接続できません" },
    };
    
    public Object[][] getContents() { return messages; }
}
