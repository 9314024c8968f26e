/*
 * A ListResourceBundle for the traditional Chinese locale that maps the eight shared message keys
 * to Chinese text.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages_zh_TW extends ListResourceBundle {

    /**
     * Keys must stay identical to those in the other bundles; the E1 messages each take one {0}
     * argument.
     */
    final static Object[][] messages = {
	    { "I0_TCC_Helper", "SGD 整合式用戶端協助程式" },

	    { "E0_NoTCCDirectory", "無法確定 SGD 整合式用戶端的安裝目錄" },
	    { "E0_MissingVersionNumber", "缺少 SGD 整合式用戶端版本編號" },
	    { "E0_CannotStartTCC", "無法啟動 SGD 整合式用戶端" },
	    { "E0_TCCInstallationFailed", "無法安裝 SGD 整合式用戶端" },

	    { "E1_CannotInstallTCC", "無法在以下位置安裝 SGD 整合式用戶端:\n\n{0}" },
	    { "E1_CannotConnectToTCC", "無法連線到連接埠 {0} 上的 SGD 整合式用戶端" },
    };
    
    public Object[][] getContents() { return messages; }
}
