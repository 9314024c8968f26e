package com.lorranix.tta.client.applet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import java.applet.Applet;
import java.awt.TextArea;
import java.net.URL;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 7: ProxyInfo tells which proxy it looks for and how it would use each candidate the proxy
 * finder hands it.
 */
@Timeout(30)
class ProxyConfigAppletTest {

    @Test
    void listsTheProxyCandidates() throws Exception {
        URL base = new URL("http://127.0.0.1/tta/");
        AppletHost host = new AppletHost(base, new URL(base, "proxy.html"));
        ProxyConfigApplet applet = (ProxyConfigApplet) host.add("com.lorranix.tta.client.appletsF.ProxyInfo", Map.of());
        host.start();
        try {
            applet.SetProxy("PROXY proxy.example:3128; DIRECT");
            String text = ((TextArea) ((Applet) applet).getComponent(0)).getText();
            assertTrue(text.contains("Trying to identify proxy server for:\nhttp://127.0.0.1/tta/proxy.html"), text);
            assertTrue(text.contains("1st candidate: would use 'Proxy' connection to proxy.example:3128."), text);
            assertTrue(text.contains("2nd candidate: would use 'Direct' connection."), text);
        } finally {
            host.close();
        }
    }
}
