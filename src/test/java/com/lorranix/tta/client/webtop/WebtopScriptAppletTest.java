package com.lorranix.tta.client.webtop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.server.ServerStandIn;
import com.lorranix.stubs.server.StandInData;
import com.lorranix.tta.client.applet3.AppletFrame;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.DetailsDialog;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The webtop script engine on a page of the host example, against the server stand-in: it loads
 * the logged-in user's webtop objects and launches them in their placements.
 */
@Timeout(90)
class WebtopScriptAppletTest {

    static final String DATA = String.join("\n",
            "[server]", "version = 4.50.100",
            "[user alice]", "password = alicepw", "display name = Alice Example",
            "[object alice/_service/sco/tta/webtop/XTerm]", "cn = XTerm",
            "scottawebtopobjectname = .../_ens/o=Example/cn=XTerm",
            "scottawebtopobjectclass = scottaxapplication",
            "scottaapplicationplacement = AWTWindow", "scottadisplayenginepage = xde.html",
            "[object alice/_service/sco/tta/webtop/Console]", "cn = Console",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Console",
            "scottawebtopobjectclass = scottaxapplication",
            "scottaapplicationplacement = Kiosk", "scottadisplayenginepage = xde.html",
            "[object alice/_service/sco/tta/webtop/Mail]", "cn = Mail",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Mail",
            "scottawebtopobjectclass = scottacharacterapplication",
            "scottaapplicationplacement = MainBrowser", "scottadisplayenginepage = tde.html",
            "scottasessionstate = running",
            "[object alice/_service/sco/tta/webtop/Handbook]", "cn = Handbook",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Handbook",
            "scottawebtopobjectclass = scottahtmldocument",
            "scottalocation = http://127.0.0.1/handbook.html", "scottaoutofplace = 1",
            "[object alice/_service/sco/tta/webtop/Tools]", "cn = Tools",
            "scottawebtopobjectname = .../_ens/o=Example/cn=Tools",
            "scottawebtopobjectclass = scottagroupofnames", "");

    static ServerStandIn server;
    static Page page;
    static WebtopScriptApplet engine;

    /** The page: what the applets ask the browser to show is kept. */
    static class Page extends AppletHost {
        final LinkedBlockingQueue<String> shown = new LinkedBlockingQueue<String>();

        Page(URL codeBase) throws Exception {
            super(codeBase, new URL(codeBase, "webtop.html"));
        }

        public void showDocument(URL url, String target) {
            shown.add(url + " " + target);
        }
    }

    @BeforeAll
    static void startPage() throws Exception {
        RoutedSocket.reset();
        server = new ServerStandIn(StandInData.parse(new StringReader(DATA)), "127.0.0.1", 0, 0);
        Path root = Files.createTempDirectory("webtop");
        server.startHttp(0, root.toFile());
        server.start();
        URL codeBase = new URL("http://127.0.0.1:" + server.getHttpPort() + "/tta/");

        // the log-in page's session, which the webtop page then finds
        Transport session = Transport.getTransport(codeBase, "127.0.0.1", server.getAsadPort(),
                null, -1, false, true);
        assertEquals(0, session.login("alice", "alicepw", null));

        page = new Page(codeBase);
        Map<String, String> params = new HashMap<String, String>();
        params.put("ASADPort", Integer.toString(server.getAsadPort()));
        params.put("ProxyServer", "DIRECT");
        params.put("ObjectCount", "10");
        params.put("DisplayOrder", "name");
        params.put("TargetFrame", "DisplayFrame");
        engine = (WebtopScriptApplet) page.add(WebtopScriptApplet.class.getName(), params);
        page.start();
        long end = System.currentTimeMillis() + 30000;
        while (!engine.areObjectsInitialized() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopPage() {
        if (page != null) {
            page.close();
        }
        // closing (not only disposing) ends the launches' runner threads and their details dialogs
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable() && (w instanceof AppletFrame || w instanceof DetailsDialog)) {
                close(w);
            }
        }
        if (server != null) {
            server.stop();
        }
        RoutedSocket.reset();
    }

    @Test
    void loadsTheUsersWebtopAndAnswersScripts() {
        assertTrue(engine.areObjectsInitialized(), "objects loaded");
        assertEquals(5, engine.getNumberOfObjects());
        // DisplayOrder=name sorts by common name
        String[] names = {"Console", "Handbook", "Mail", "Tools", "XTerm"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(".../_ens/o=Example/cn=" + names[i], engine.getObjectFullName(i));
        }
        String mail = ".../_ens/o=Example/cn=Mail";
        assertEquals("TRUE", engine.isRunning(mail));
        assertEquals("FALSE", engine.isRunning(".../_ens/o=Example/cn=XTerm"));
        assertEquals("TRUE", engine.isGroup(".../_ens/o=Example/cn=Tools"));
        assertEquals("DOCUMENTTYPE", engine.getApplicationType(".../_ens/o=Example/cn=Handbook"));
        assertEquals("MainBrowser", engine.getObjectPlacement(mail));
        assertEquals("scottacharacterapplication", engine.getObjectClass(mail));
        assertEquals("Mail", engine.getWebtopObjectByName(mail).getAppName());
        assertEquals("Error", engine.getObjectFullName(7));
    }

    @Test
    void launchesInEachPlacement() throws Exception {
        page.shown.clear();
        // MainBrowser: the application page in the TargetFrame
        assertEquals("OK", engine.launchByObjectName(".../_ens/o=Example/cn=Mail"));
        String shown = page.shown.poll(20, TimeUnit.SECONDS);
        assertNotNull(shown, "main browser launch");
        assertTrue(shown.contains("tde.html?ob=") && shown.endsWith(" DisplayFrame"), shown);

        // an out-of-place document: a new browser window
        assertEquals("OK", engine.launchByObjectName(".../_ens/o=Example/cn=Handbook"));
        assertEquals("http://127.0.0.1/handbook.html _blank", page.shown.poll(20, TimeUnit.SECONDS));

        // AWTWindow and Kiosk: a window of its own hosting the viewer, Kiosk without decorations
        assertEquals("OK", engine.launchByObjectName(".../_ens/o=Example/cn=XTerm"));
        AppletFrame window = awaitFrame("XTerm");
        assertTrue(!window.isUndecorated(), "AWTWindow is decorated");
        close(window);
        assertEquals("OK", engine.launchByObjectName(".../_ens/o=Example/cn=Console"));
        AppletFrame kiosk = awaitFrame("Console");
        assertTrue(kiosk.isUndecorated(), "Kiosk has no decorations");
        close(kiosk);

        assertEquals("Error", engine.launchByObjectName(".../_ens/o=Example/cn=Nothing"));
    }

    private static void close(Window w) {
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        w.dispose();
    }

    private static AppletFrame awaitFrame(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AppletFrame && f.isDisplayable() && title.equals(f.getTitle())) {
                    return (AppletFrame) f;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window for " + title);
    }

}
