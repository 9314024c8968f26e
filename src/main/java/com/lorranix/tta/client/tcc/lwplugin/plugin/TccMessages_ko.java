/*
 * A ListResourceBundle for the Korean locale that maps the eight shared message keys to Korean
 * text.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.util.ListResourceBundle;

public class TccMessages_ko extends ListResourceBundle {

    /**
     * Each E1 entry keeps one {0} placeholder, which takes the installation directory or port
     * number.
     */
    final static Object[][] messages = {
	    { "I0_TCC_Helper", "SGD 클라이언트 도우미" },

	    { "E0_NoTCCDirectory", "SGD 클라이언트 설치 디렉토리를 결정할 수 없음" },
	    { "E0_MissingVersionNumber", "SGD 클라이언트 버전 번호 누락" },
	    { "E0_CannotStartTCC", "SGD 클라이언트를 시작할 수 없음" },
	    { "E0_TCCInstallationFailed", "SGD 클라이언트 설치 실패" },

	    { "E1_CannotInstallTCC", "다음 위치에 SGD 클라이언트를 설치할 수 없음:\n\n{0}" },
    	    { "E1_CannotConnectToTCC", "포트 {0}의 SGD 클라이언트에 연결할 수 없음" },
    };
    
    public Object[][] getContents() { return messages; }
}
