package com.lorranix.tta.client.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.platform.PageFixture;
import java.applet.Applet;
import java.awt.Component;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 6: the load-test applets log in with the server stand-in, run each launch in its own applet
 * window and end when every window has closed.
 */
@Timeout(60)
class MultiLaunchAppletTest {

    /** The launched application: notes what it was given, then the user closes its window. */
    public static final class Probe extends Applet {
        static final List<String> launched = new Vector<>();

        public void start() {
            launched.add(getParameter("objectxfn") + " " + getParameter("asadport"));
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                Component c = this;
                while (c != null && !(c instanceof Window)) {
                    c = c.getParent();
                }
                if (c != null) {
                    c.dispatchEvent(new WindowEvent((Window) c, WindowEvent.WINDOW_CLOSING));
                }
            }).start();
        }
    }

    PageFixture page;

    @BeforeEach
    void startServer() throws Exception {
        Probe.launched.clear();
        page = new PageFixture();
    }

    @AfterEach
    void stopServer() {
        page.close();
        RoutedSocket.reset();
    }

    static boolean threadEnds(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean alive = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
            if (!alive) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void multiLaunchRunsEachInstanceThenLogsOut() throws Exception {
        String app = ".../_ens/o=Example/cn=XTerm";
        Applet applet = page.open("com.lorranix.tta.client.applet.MultiLaunchApplet", page.params(
            "Username", "alice", "Password", "alicepw", "Application", app,
            "ApplicationClass", Probe.class.getName(), "Instances", "2", "Width", "200", "Height", "100"));
        assertTrue(threadEnds("MultiLaunch", 40000), "the launches did not end");
        String port = Integer.toString(page.server.getAsadPort());
        String xfn = java.net.URLEncoder.encode(app, "UTF-8");
        assertEquals(List.of(xfn + " " + port, xfn + " " + port), Probe.launched);
        String log = ((TextArea) applet.getComponent(0)).getText();
        assertTrue(log.contains("Starting launch 2 for user alice"), log);
    }

    @Test
    void multiUserStartsOneLaunchPerNumberedUser() throws Exception {
        page.open("com.lorranix.tta.client.applet.MultiUserApplet", page.params(
            "Username1", "alice", "Password1", "alicepw", "Username2", "bob", "Password2", "bobpw",
            "DefaultApplication", ".../_ens/o=Example/cn=Mail", "DefaultApplicationClass", Probe.class.getName()));
        for (int i = 0; i < 300 && Probe.launched.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, Probe.launched.size(), Probe.launched.toString());
        assertTrue(threadEnds("alice", 40000) && threadEnds("bob", 40000), "the launches did not end");
    }
}
