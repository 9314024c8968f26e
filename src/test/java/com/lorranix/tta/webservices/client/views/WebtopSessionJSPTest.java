package com.lorranix.tta.webservices.client.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.ws.WebHost;
import com.lorranix.stubs.ws.WsServer;

import java.io.FileReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class WebtopSessionJSPTest {

    /** Logs in through the page, logs out again, and returns the server calls the logout made. */
    static List<String> loginAndDrop(WsServer server, WebHost host, String keep) throws Exception {
        HttpURLConnection in = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort()
                + "/session?action=login&user=alice&password=secret" + keep).openConnection();
        assertEquals(200, in.getResponseCode());
        String cookie = in.getHeaderField("Set-Cookie").split(";")[0];
        int before = server.getCalls().size();
        HttpURLConnection out = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/session?action=logout").openConnection();
        out.setRequestProperty("Cookie", cookie);
        assertEquals(200, out.getResponseCode());
        return server.getCalls().subList(before, server.getCalls().size());
    }

    @Test
    void droppedBeanEndsOrSavesItsSession() throws Exception {
        Properties data = new Properties();
        try (Reader in = new FileReader("stubs/com/lorranix/stubs/ws/ws-data.properties")) {
            data.load(in);
        }
        WsServer server = new WsServer(data);
        server.start(0, List.of(), 0, 0);
        WebHost host = new WebHost();
        host.start(0, server.getBaseURL(), server.getEventPorts().getEventPort(), "web1");
        try {
            // tied to the web session: the session ends with it
            List<String> ended = loginAndDrop(server, host, "");
            assertTrue(ended.contains("webtopsession#endSession"), ended.toString());
            // not tied: the values are saved, though the theme was never set
            List<String> saved = loginAndDrop(server, host, "&keep=1");
            assertTrue(saved.contains("webtopsession#modifySession"), saved.toString());
            assertFalse(saved.contains("webtopsession#endSession"));
        } finally {
            host.stop();
            server.stop();
        }
    }
}
