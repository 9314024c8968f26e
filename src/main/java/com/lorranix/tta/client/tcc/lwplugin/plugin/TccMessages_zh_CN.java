/*
 * A ListResourceBundle for the simplified Chinese locale that maps the eight shared message keys
 * to Chinese text.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages_zh_CN extends ListResourceBundle {

    /**
     * Only the two E1 entries carry a {0} placeholder, for a directory or a port.
     */
    final static Object[][] messages = {
	    { "I0_TCC_Helper", "SGD 客户机帮助应用程序" },

	    { "E0_NoTCCDirectory", "无法确定 SGD 客户机安装目录" },
	    { "E0_MissingVersionNumber", "缺少 SGD 客户机版本号" },
	    { "E0_CannotStartTCC", "无法启动 SGD 客户机" },
	    { "E0_TCCInstallationFailed", "无法安装 SGD 客户机" },

	    { "E1_CannotInstallTCC", "无法在以下位置安装 SGD 客户机:\n\n{0}" },
	    { "E1_CannotConnectToTCC", "无法通过端口 {0} 连接到 SGD 客户机" },
    };
    
    public Object[][] getContents() { return messages; }
}
