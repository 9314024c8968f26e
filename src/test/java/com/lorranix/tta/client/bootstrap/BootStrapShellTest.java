package com.lorranix.tta.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.platform.PageFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 2: BootStrapShell logs in from LorranixUsername/LorranixPassword and shows
 * URLLoginSuccess or URLLoginFailure in TargetFrame, answers the page script from the session,
 * and with DoLogout logs out and redirects.
 */
@Timeout(60)
class BootStrapShellTest {
    private static final String SHELL = "com.lorranix.tta.client.bootstrap.BootStrapShell";

    @Test
    void logsInAnswersScriptCallsAndLogsOut() throws Exception {
        PageFixture page = new PageFixture();
        try {
            page.open(SHELL, page.params("LorranixUsername", "alice", "LorranixPassword", "nope",
                "URLLoginSuccess", "http://127.0.0.1/ok", "URLLoginFailure", "http://127.0.0.1/failed",
                "TargetFrame", "main"));
            assertEquals("http://127.0.0.1/failed main", page.nextDocument());

            BootStrapShell shell = (BootStrapShell) page.open(SHELL, page.params(
                "LorranixUsername", "alice", "LorranixPassword", "alicepw",
                "URLLoginSuccess", "http://127.0.0.1/ok", "URLLoginFailure", "http://127.0.0.1/failed",
                "TargetFrame", "main", "AsadKeepAlive", "200"));
            assertEquals("http://127.0.0.1/ok main", page.nextDocument());
            assertEquals(0, shell.isLoggedIn());
            assertEquals("alice", shell.getUserName());
            assertEquals(16, shell.getLoginToken().length());
            assertTrue(shell.getWebtopURL().startsWith(page.codeBase.toString().replace("/tta/", "/")));
            shell.addValue("k", "v");
            assertEquals("v", shell.getValue("k"));
            assertEquals("v", shell.removeValue("k"));
            assertEquals("", shell.getValue("k"));

            page.open(SHELL, page.params("DoLogout", "true", "InitialPage", "bye.html"));
            assertTrue(page.nextDocument().endsWith(" _self"));
            assertEquals(10, shell.isLoggedIn());
        } finally {
            page.close();
        }
    }
}
