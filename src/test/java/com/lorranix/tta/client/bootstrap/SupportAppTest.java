package com.lorranix.tta.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.platform.PageFixture;

import java.applet.Applet;
import java.awt.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 3: SupportApp shows the Java facts and the server facts that negotiation brought.
 */
@Timeout(60)
class SupportAppTest {

    @Test
    void showsJavaAndNegotiatedServerFacts() throws Exception {
        PageFixture page = new PageFixture();
        try {
            Applet app = page.open("com.lorranix.tta.client.bootstrap.SupportApp",
                page.params("HttpUserAgent", "test-agent"));
            TextArea out = PageFixture.find(app, TextArea.class).get(0);
            while (!out.getText().contains("Archive Preference")) {
                Thread.sleep(50);
            }
            String text = out.getText();
            assertTrue(text.contains("java.version = " + System.getProperty("java.version")), text);
            assertTrue(text.contains("Server Software = Server stand-in"), text);
            assertTrue(text.contains("Server Version = 4.50.100"), text);
            assertTrue(text.contains("webtop page = webtop.html"), text);
            assertTrue(text.contains("HTTP_USER_AGENT = test-agent"), text);
        } finally {
            page.close();
        }
    }
}
