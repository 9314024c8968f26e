package com.lorranix.tta.webservices.client.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.ws.WsServer;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.client.apis.apache.ServiceLocator;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class SessionBeanTest {

    static WsServer server;
    static ServiceLocator locator;

    @BeforeAll
    static void startServer() throws Exception {
        Properties data = new Properties();
        try (Reader in = new FileReader("stubs/com/lorranix/stubs/ws/ws-data.properties")) {
            data.load(in);
        }
        server = new WsServer(data);
        server.start(0, List.of(), 0, 0);
        locator = new ServiceLocator(server.getBaseURL());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static IResponse parse(String xml) {
        return new ResponseParser().parse(xml);
    }

    /** The attribute of the reply's first object. */
    static String first(String xml, String attr) {
        return parse(xml).getChildren().nextElement().getAttribute(attr)[0];
    }

    @Test
    void commonFlowsFromLoginToTheBatchedEnd() throws Exception {
        SessionBean bean = new SessionBean(locator);
        bean.authenticate("alice", "secret", "", "en");
        String cookie = bean.getSessionCookie();
        assertTrue(bean.isAuthenticated() && bean.isReallyAuthenticated() && bean.getIsAdministrator());
        assertEquals("Alice Example", bean.getDisplayName());
        assertEquals("stand-in 1.0", parse(bean.getVersion()).getAttribute("version")[0]);

        assertEquals(4, parse(locator.getWebtopContent().searchWebtopContent(cookie, "*", new String[] {"cn"})).getChildCount());
        ILorranixEmulatorSession es = locator.getEmulatorSession();
        String id = first(es.startSession(cookie, "term", new Item[] {new Item("width", "800")}), "scottasessionid");
        assertEquals("suspended", first(es.suspendSession(cookie, id), "scottasessionstate"));
        assertEquals("running", first(es.resumeSession(cookie, id), "scottasessionstate"));
        es.endSession(cookie, id);
        assertEquals(0, parse(es.lookupSessions(cookie, new String[] {id}, new String[] {"scottasessionid"})).getChildCount());

        locator.getPrint().cancelJobs(cookie, new String[] {"j2"});
        assertEquals("1", parse(locator.getPrint().countJobs(cookie)).getAttribute("count")[0]);
        locator.getDatastore().create(cookie, "o=test", new Item[] {new Item("description", "hello")});
        assertEquals("hello", first(locator.getDatastore().lookup(cookie, "o=test", new String[] {"description"}), "description"));
        locator.getUser().setPasswordEntry(cookie, "mail", "pw1", "my hint");
        assertEquals("pw1", first(locator.getUser().getPasswordEntry(cookie, "mail"), "password"));
        assertEquals("alive", parse(locator.getUtility().sendKeepAlive(cookie)).getAttribute("status")[0]);

        bean.endSession(true);
        assertFalse(bean.isAuthenticated());
        assertTrue(server.getCalls().containsAll(List.of("utility#sendBatchRequest", "event#deregisterNamedEventListeners",
                "webtopsession#endSession")));
        assertThrows(TTAException.class, () -> locator.getUtility().sendKeepAlive(cookie));

        SessionBean asserted = new SessionBean(locator);
        asserted.setSessionIdentity("", "", "en", "alice", "secret");
        assertTrue(asserted.isAuthenticated() && asserted.getSessionCookie() != null);
    }

    @Test
    void clientConnectionStartsAndReportsItsPort() throws Exception {
        SessionBean bean = new SessionBean(locator);
        bean.authenticate("alice", "secret", "", "en");
        ClientComponent tcc = new ClientComponent();
        tcc.setLocator(locator);
        tcc.setSessionCookie(bean.getSessionCookie());
        tcc.setLocation(System.getProperty("java.home") + "/bin/java");
        tcc.setPollCount(5);
        tcc.setPollTime(10);
        tcc.start();
        assertEquals(server.getEventPorts().getHelperPort(), tcc.getListeningPort());
    }

    @Test
    void clientConnectionThatCannotBeLaunchedFails() throws Exception {
        SessionBean bean = new SessionBean(locator);
        bean.authenticate("alice", "secret", "", "en");
        ClientComponent tcc = new ClientComponent();
        tcc.setLocator(locator);
        tcc.setSessionCookie(bean.getSessionCookie());
        tcc.setLocation("target/no-such-client");
        assertThrows(IllegalStateException.class, tcc::start);
    }

    @Test
    void beanRestoredWithItsWebSessionStillKnowsItsLogin() throws Exception {
        SessionBean bean = new SessionBean(locator);
        bean.authenticate("alice", "secret", "", "en");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        SessionBean restored = (SessionBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(restored.haveAuthentication());
    }

    @Test
    void faultsCarryTheirCodeAndDetailsIntoTheMoreInfoLogin() throws Exception {
        TTAException refused = assertThrows(TTAException.class, () -> new SessionBean(locator).authenticate("alice", "wrong", "", "en"));
        assertEquals("Client.LoginFailed", refused.getFaultCode());

        SessionBean bob = new SessionBean(locator);
        TTAException aged = assertThrows(TTAException.class, () -> bob.authenticate("bob", "old", "", "en"));
        assertEquals("Client.PasswordAged", aged.getFaultCode());
        assertEquals("newpassword", parse((String) aged.getFaultDetails().get(0)).getChildren().nextElement()
                .getChildren().nextElement().getAttribute("attrname")[0]);
        DataRequest[] prompts = bob.authenticateMoreInfoPrompts();
        assertEquals("New password", prompts[0].getFeature("prompt"));
        bob.authenticateMoreInfo(new Item[] {new Item(prompts[0].getAttrName(), "new2")});
        assertTrue(bob.isAuthenticated());
        assertThrows(TTAException.class, () -> new SessionBean(locator).authenticate("bob", "old", "", "en"));

        SessionBean carol = new SessionBean(locator);
        assertThrows(TTAException.class, () -> carol.authenticate("carol", "pw", "", "en"));
        DataRequest which = carol.authenticateMoreInfoPrompts()[0];
        assertEquals("Account (carol1 or carol2)", which.getFeature("prompt"));
        assertEquals("1", which.getFeature("min"));
        carol.authenticateMoreInfo(new Item[] {new Item(which.getAttrName(), "carol2")});
        assertTrue(carol.getAttribute("serverattributes", "scottasessionowner").endsWith("/carol2"));
    }

    @Test
    void aNullArgumentMovesTheLaterOnesUpAPlace() throws Exception {
        SessionBean bean = new SessionBean(locator);
        bean.authenticate("alice", "secret", "", "en");
        locator.getUser().setPasswordEntry(bean.getSessionCookie(), "news", null, "the hint");
        // with no password the hint went out as the third parameter, where the password belongs
        assertEquals("the hint", first(locator.getUser().getPasswordEntry(bean.getSessionCookie(), "news"), "password"));
    }

    @Test
    void queryChangedCountsRepeatedItems() {
        EmulatorSessionsView view = new EmulatorSessionsView("", "", "");
        assertTrue(view.queryChanged(new String[] {"a", "a"}, new String[] {"a", "b"}));
        assertFalse(view.queryChanged(new String[] {"a", "b"}, new String[] {"b", "a"}));
    }
}
