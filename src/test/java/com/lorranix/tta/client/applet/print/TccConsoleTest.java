package com.lorranix.tta.client.applet.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.stubs.tcc.TccServerStandIn;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.dialogs.DetailsDialog;
import com.lorranix.tta.client.platform.PageFixture;
import java.awt.TextArea;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 2: the console program and the TCC applet, each with the real TCC Helper applet in the
 * host example and the server stand-in at the other end; the TCC applet's launch of a session the
 * server stand-in holds in a window and in the page's display applet, and one with a wrong cookie.
 */
@Timeout(90)
class TccConsoleTest {

    private final String savedHome = System.getProperty("user.home");

    @org.junit.jupiter.api.AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        RoutedSocket.reset();
    }

    /** The host example, keeping each showDocument for the test. */
    static final class Page extends AppletHost {
        final LinkedBlockingQueue<String> documents = new LinkedBlockingQueue<>();

        Page() throws Exception {
            super(new URL("http://127.0.0.1/tta/"), new URL("http://127.0.0.1/tta/index.html"));
        }

        public void showDocument(URL url, String target) {
            documents.add(url + " " + target);
        }
    }

    static int readPort(Path file) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Files.exists(file)) {
                String text = Files.readString(file).trim();
                if (!text.isEmpty()) {
                    return Integer.parseInt(text);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no port in " + file);
    }

    @Test
    void consoleConnectsForItsHelperAndAnswersTheServer(@TempDir Path dir) throws Exception {
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            Path portFile = dir.resolve("tccport");
            Process tcc = new ProcessBuilder(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "--limit-modules", "java.se,jdk.httpserver", "-Duser.home=" + dir,
                    "-cp", System.getProperty("java.class.path"),
                    "com.lorranix.tta.client.appletsF.TCC", "-server", "127.0.0.1",
                    "-port", Integer.toString(server.getPort()), "-portfile", portFile.toString(),
                    "-connectioncookie", "C1", "-logdir", dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("tcc.out").toFile()).start();
            Page page = new Page();
            try {
                int port = readPort(portFile);
                page.add("com.lorranix.tta.client.appletsF.TCCHelper",
                         Map.of("TCCPort", Integer.toString(port), "HelperID", "h1"));
                page.start();

                server.accept(30000);
                TccServerStandIn.Packet init = server.awaitRequest("ns1:init", 30000);
                assertNotNull(init, "no init");
                assertEquals("C1", init.text("connectioncookie"));
                assertEquals(Integer.toString(port), init.text("port"));
                assertTrue(init.body.contains("screenwidth="), init.body);

                server.send("userinfo", "shortname=joe", "fullname=Joe%20Bloggs", "host=server1");
                String id = server.send("getState", "printstate=x");
                TccServerStandIn.Packet state = server.awaitReply(id, 20000);
                assertNotNull(state, "no getState reply");
                assertEquals("ns1:getStateResponse", state.method());
                assertNotNull(state.text("value"), state.body);

                server.send("webserver", "url=http://127.0.0.1/tta/next.html", "frame=_blank");
                assertEquals("http://127.0.0.1/tta/next.html _blank", page.documents.poll(20, TimeUnit.SECONDS));

                server.send("logout");
                assertTrue(tcc.waitFor(30, TimeUnit.SECONDS), "the console did not end");
                assertEquals(0, tcc.exitValue());
                String log = Files.readString(dir.resolve("tcc.log"));
                assertTrue(log.contains("Received full name Joe Bloggs"), log);
                assertTrue(Files.readString(dir.resolve("tcc.debug")).contains("Stopping the server connection"));
            } finally {
                page.close();
                tcc.destroy();
            }
        }
    }

    @Test
    void launchesInAWindowAndInThePageAndRefusesAWrongCookie(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        LinkedBlockingQueue<Integer> firstFrames = new LinkedBlockingQueue<>();
        SessionKinds.register("test", (socket, in, out, app) -> firstFrames.add(in.read()));
        PageFixture stand = new PageFixture();
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            Path portFile = dir.resolve("tccport");
            stand.open("com.lorranix.tta.client.appletsF.TCCApplet", Map.of("Server", "127.0.0.1",
                "Port", Integer.toString(server.getPort()), "ConnectionCookie", "C3",
                "TCCPortFile", portFile.toString(), "LogDir", dir.toString()));
            String port = Integer.toString(readPort(portFile));
            stand.open("com.lorranix.tta.client.appletsF.TCCHelper",
                       Map.of("TCCPort", port, "HelperID", "h3"));
            server.accept(60000);
            assertNotNull(server.awaitRequest("ns1:init", 30000), "no init");
            String session = "scottasessionid=S1 scottasessionexternaldnsname=127.0.0.1"
                + " scottasessionpeerdnsname=127.0.0.1 scottasessionport:int=" + stand.server.getAipPort()
                + " scottasessionowner=joe scottasessionappname=xterm objectclass=scottaxapplication"
                + " scottasessionwidth:int=320 scottasessionheight:int=200 scottasessioncookie=";
            server.send("requestLaunch", (session + "K1 scottaapplicationplacement=awtwindow").split(" "));
            assertEquals(10, firstFrames.poll(30, TimeUnit.SECONDS), "no XDE handshake (op 10), window");

            // in the page: its display applet takes the TCC's launch as helper h4
            String id = server.send("doLaunch",
                (session + "K1 scottaapplicationplacement=mainbrowser helperid=h4").split(" "));
            stand.open("com.lorranix.tta.client.raster.XdeApplet",
                       Map.of("TCCPort", port, "HelperID", "h4", "TransactionID", id, "ObjectName", "xterm"));
            assertEquals(10, firstFrames.poll(30, TimeUnit.SECONDS), "no XDE handshake (op 10), page");

            server.send("requestLaunch", (session + "K9 scottaapplicationplacement=awtwindow").split(" "));
            String details = "";
            while (!details.contains("Wrong cookie for session S1")) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    if (w instanceof DetailsDialog && w.isShowing()) {
                        for (TextArea area : PageFixture.find(w, TextArea.class)) {
                            details += area.getText();
                        }
                    }
                }
            }
        } finally {
            stand.close();
        }
    }

    @Test
    void appletGoesToTheTerminationUrlAtLogout(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        RoutedSocket.reset();
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            Path portFile = dir.resolve("tccport");
            Page page = new Page();
            try {
                page.add("com.lorranix.tta.client.appletsF.TCCApplet", Map.of(
                    "Server", "127.0.0.1", "Port", Integer.toString(server.getPort()),
                    "ConnectionCookie", "C2", "TCCPortFile", portFile.toString(),
                    "LogDir", dir.toString(), "TerminationURL", "http://127.0.0.1/tta/bye.html"));
                page.start();
                int port = readPort(portFile);
                Page helperPage = new Page();
                helperPage.add("com.lorranix.tta.client.appletsF.TCCHelper",
                               Map.of("TCCPort", Integer.toString(port), "HelperID", "h2"));
                helperPage.start();
                try {
                    server.accept(60000);
                    TccServerStandIn.Packet init = server.awaitRequest("ns1:init", 30000);
                    assertNotNull(init, "no init");
                    assertEquals("C2", init.text("connectioncookie"));
                    server.send("logout");
                    assertEquals("http://127.0.0.1/tta/bye.html _self", page.documents.poll(30, TimeUnit.SECONDS));
                } finally {
                    helperPage.close();
                }
            } finally {
                page.close();
            }
        }
    }
}
