package com.lorranix.tta.client.webtop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.server.ServerStandIn;
import com.lorranix.stubs.server.StandInData;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.Transport;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The icon grid of the webtop (SmartIconHost) on a page of the host example: one labelled button
 * per object of the user's webtop, a click launches the object, and after LogoutAfter idle
 * minutes the page goes to the log-out page.
 */
@Timeout(150)
class WebtopPanelTest {

    static final String DATA = String.join("\n",
            "[server]", "version = 4.50.100",
            "[user alice]", "password = alicepw",
            "[object alice/_service/sco/tta/webtop/Handbook]", "cn = Handbook",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Handbook",
            "scottawebtopobjectclass = scottahtmldocument",
            "scottalocation = http://127.0.0.1/handbook.html",
            "[object alice/_service/sco/tta/webtop/Mail]", "cn = Mail",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Mail",
            "scottawebtopobjectclass = scottacharacterapplication",
            "scottaapplicationplacement = NewBrowser", "scottadisplayenginepage = tde.html", "");

    @Test
    void showsLabelledIconsLaunchesOnClickAndLogsOutWhenIdle() throws Exception {
        RoutedSocket.reset();
        ServerStandIn server = new ServerStandIn(StandInData.parse(new StringReader(DATA)),
                "127.0.0.1", 0, 0);
        server.startHttp(0, Files.createTempDirectory("web").toFile());
        server.start();
        final LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<String>();
        AppletHost page = null;
        try {
            URL codeBase = new URL("http://127.0.0.1:" + server.getHttpPort() + "/tta/");
            Transport session = Transport.getTransport(codeBase, "127.0.0.1", server.getAsadPort(),
                    null, -1, false, true);
            assertEquals(0, session.login("alice", "alicepw", null));
            page = new AppletHost(codeBase, new URL(codeBase, "webtop.html")) {
                public void showDocument(URL url, String target) {
                    shown.add(url + " " + target);
                }
            };
            Map<String, String> params = new HashMap<String, String>();
            params.put("ASADPort", Integer.toString(server.getAsadPort()));
            params.put("ProxyServer", "DIRECT");
            params.put("ObjectCount", "2");
            params.put("LayoutStyle", "horizontal");
            params.put("LogoutAfter", "1");
            params.put("width", "400");
            params.put("height", "60");
            WebtopPanel panel = (WebtopPanel) page.add(WebtopPanel.class.getName(), params);
            long started = System.currentTimeMillis();
            page.start();
            long end = started + 30000;
            while (!panel.areObjectsInitialized() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(panel.areObjectsInitialized());

            Component[] buttons = panel.getComponents();
            assertEquals(2, buttons.length);
            final IconButton mail = (IconButton) buttons[1];
            assertEquals("Mail", mail.getCommonName());
            // the label is shown when the page does not say otherwise: it widens the button
            assertTrue(mail.getPreferredSize().width > 32 + 20, "labelled: " + mail.getPreferredSize());

            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    mail.dispatchEvent(new MouseEvent(mail, MouseEvent.MOUSE_CLICKED,
                            System.currentTimeMillis(), 0, 5, 5, 1, false));
                }
            });
            String launched = shown.poll(20, TimeUnit.SECONDS);
            assertNotNull(launched, "click launches");
            assertTrue(launched.contains("tde.html?ob=") && launched.endsWith(" _blank"), launched);

            // LogoutAfter=1: a minute with nothing running, then the log-out page
            String logout = shown.poll(100, TimeUnit.SECONDS);
            assertNotNull(logout, "log-out page");
            assertTrue(System.currentTimeMillis() - started >= 60000, "not before the minute");
            assertTrue(logout.endsWith(" _self"), logout);
        } finally {
            if (page != null) {
                page.close();
            }
            server.stop();
            RoutedSocket.reset();
        }
    }
}
