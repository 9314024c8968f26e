package com.lorranix.tta.webservices.client.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.ws.WebHost;
import com.lorranix.stubs.ws.WsServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class WSVEventControllerTest {

    static String event(String helperId, String name, String data) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><WebtopFrame>"
                + "<helperid>" + helperId + "</helperid><name>" + name + "</name><data>" + data + "</data>"
                + "</WebtopFrame></soapenv:Body></soapenv:Envelope>";
    }

    @Test
    void listenerQueuesPushedEventsPerHelper() throws Exception {
        WsServer server = new WsServer(new Properties());
        server.start(0, List.of("web|HA|WebtopFrame|WebtopContentChanged|type=WebtopContentChanged&x=1|view=all",
                "web|HA|PrintFrame|Print|type=Print&jobs=2|", "web|HB|WebtopFrame|Logout|type=Logout&u=a|"), 0, 0);
        WebHost host = new WebHost();
        host.start(0, server.getBaseURL(), server.getEventPorts().getEventPort(), "web1");
        try {
            URL page = new URL("http://127.0.0.1:" + host.getPort() + "/events?helperid=HA");
            String webtop = "<event name=\"WebtopFrame\" jsp=\"webtop.jsp?view=all\" data=\"type=WebtopContentChanged&amp;x=1\" />";
            String print = "<event name=\"PrintFrame\" jsp=\"opt.jsp\" data=\"type=Print&amp;jobs=2\" />";
            // each poll hands out and empties the queue; the dispatch pool may add the two in either order
            String all = "";
            for (int i = 0; i < 200 && !(all.contains(webtop) && all.contains(print)); i++) {
                all += new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
                Thread.sleep(25);
            }
            assertTrue(all.contains(webtop) && all.contains(print), all);
            assertFalse(all.contains("Logout"), all);
        } finally {
            host.stop();
            server.stop();
        }
    }

    @Test
    void queueKeepsTheNewestEightPerHelper() {
        WSVEventController controller = WSVEventController.getInstance();
        for (int i = 0; i < 10; i++) {
            controller.addNewEvent(event("capped", "n" + i, "type=WebtopFrame&amp;i=" + i));
        }
        String xml = controller.getEventsXML("capped", true);
        assertEquals(8, xml.split("<event ", -1).length - 1);
        assertTrue(xml.contains("i=2\"") && !xml.contains("i=1\""), xml);
        assertTrue(controller.getEventsXML("capped", true).endsWith("?>\n"));
    }

    @Test
    void eventWithoutANameIsQueued() {
        WSVEventController controller = WSVEventController.getInstance();
        controller.addNewEvent(event("noname", "x", "type=Print&amp;j=1").replace("<name>x</name>", ""));
        assertTrue(controller.getEventsXML("noname", true).contains("jsp=\"opt.jsp\" data=\"type=Print&amp;j=1\""));
    }
}
