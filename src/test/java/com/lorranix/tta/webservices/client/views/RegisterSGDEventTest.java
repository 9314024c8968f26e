package com.lorranix.tta.webservices.client.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorranix.stubs.ws.WsServer;
import com.lorranix.tta.webservices.client.apis.apache.ServiceLocator;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class RegisterSGDEventTest {

    @Test
    void pushedEventsReachTheListener() throws Exception {
        // the second event's data does not begin with its name
        WsServer server = startServer("client|name=Ev1&amp;action=notify&amp;data=hello",
                "client|x=1&amp;name=Ev1&amp;action=update&amp;data=world");
        try {
            ServiceLocator locator = new ServiceLocator(server.getBaseURL());
            SessionBean bean = new SessionBean(locator);
            bean.authenticate("alice", "secret", "", "en");

            List<SGDEvent> events = register(server, locator, bean.getSessionCookie());
            waitFor(events, 2);
            locator.getEvent().fireEvent(bean.getSessionCookie(), "Ev1", "fired now");
            waitFor(events, 3);

            List<String> seen = new ArrayList<String>();
            for (SGDEvent e : events) {
                seen.add(e.getName() + "/" + e.getAction() + "/" + e.getData() + "/" + e.getID());
            }
            assertEquals(List.of("Ev1/notify/hello/R1", "Ev1/update/world/R1", "Ev1/fire/fired now/R1"), seen);
        } finally {
            server.stop();
        }
    }

    @Test
    void eventWithCharactersOfSeveralBytesArrives() throws Exception {
        WsServer server = startServer("client|name=Ev1&amp;action=notify&amp;data=caf\u00e9");
        try {
            ServiceLocator locator = new ServiceLocator(server.getBaseURL());
            SessionBean bean = new SessionBean(locator);
            bean.authenticate("alice", "secret", "", "en");

            List<SGDEvent> events = register(server, locator, bean.getSessionCookie());
            waitFor(events, 1);
            assertEquals(1, events.size());
            assertEquals("notify", events.get(0).getAction());
            assertEquals("caf\u00e9", events.get(0).getData());
        } finally {
            server.stop();
        }
    }

    /** The SOAP stand-in with the sample data, holding these client events for the helper port. */
    static WsServer startServer(String... clientEvents) throws Exception {
        Properties data = new Properties();
        try (Reader in = new FileReader("stubs/com/lorranix/stubs/ws/ws-data.properties")) {
            data.load(in);
        }
        WsServer server = new WsServer(data);
        server.start(0, List.of(clientEvents), 0, 0);
        return server;
    }

    /** Registers R1 for the events named Ev1 on the helper port; the list fills as they arrive. */
    static List<SGDEvent> register(WsServer server, ServiceLocator locator, String cookie) {
        List<SGDEvent> events = new CopyOnWriteArrayList<SGDEvent>();
        RegisterSGDEvent reg = new RegisterSGDEvent();
        reg.setLocator(locator);
        reg.setPort(server.getEventPorts().getHelperPort());
        reg.setName("Ev1");
        reg.setSessionCookie(cookie);
        reg.setID("R1");
        reg.addSGDListener(events::add);
        return events;
    }

    static void waitFor(List<SGDEvent> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(25);
        }
    }
}
