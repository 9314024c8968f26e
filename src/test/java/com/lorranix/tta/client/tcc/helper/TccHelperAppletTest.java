package com.lorranix.tta.client.tcc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.tcc.TccServerStandIn;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.applet.print.TccClient;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: the TCC Helper starts the TCC when asked or finds it through its port file, joins it, and
 * shows what the server forwards: URLs in their frames, javascript: URLs in the page window.
 */
@Timeout(60)
class TccHelperAppletTest {

    private final String savedHome = System.getProperty("user.home");

    @org.junit.jupiter.api.AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        RoutedSocket.reset();
    }

    static final class Page extends AppletHost {
        final LinkedBlockingQueue<String> documents = new LinkedBlockingQueue<>();

        Page() throws Exception {
            super(new URL("http://127.0.0.1/tta/"), new URL("http://127.0.0.1/tta/index.html"));
        }

        public void showDocument(URL url, String target) {
            documents.add(url + " " + target);
        }
    }

    static boolean stopsListening(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket probe = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (java.io.IOException refused) {
                return true;
            }
        }
        return false;
    }

    @Test
    void helperDownloadsAndStartsTheTccWhenAsked(@TempDir Path dir) throws Exception {
        // The TCC archive: a jar whose manifest puts this build's classes on the TCC's class path.
        Path archive = dir.resolve("web").resolve("tcc.jar");
        Files.createDirectories(archive.getParent());
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.append(new File(entry).toURI()).append(' ');
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        new JarOutputStream(Files.newOutputStream(archive), manifest).close();

        Path tccDir = dir.resolve("tcc");
        Path portFile = dir.resolve("so.port");
        Page page = new Page();
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            page.add("com.lorranix.tta.client.appletsF.TCCHelper", Map.of(
                "StartTCC", "true", "TCCArchive", archive.toUri().toString(),
                "TCCClass", "com.lorranix.tta.client.appletsF.TCC", "tccdir", tccDir.toString(),
                "TCCPortFile", portFile.toString(), "HelperID", "h5", "Server", "127.0.0.1",
                "Port", Integer.toString(server.getPort()), "ConnectionCookie", "C5"));
            page.start();
            server.accept(60000);
            TccServerStandIn.Packet init = server.awaitRequest("ns1:init", 30000);
            assertNotNull(init, "no init from the started TCC");
            assertEquals("C5", init.text("connectioncookie"));
            assertTrue(Files.size(tccDir.resolve("tcc.jar")) > 0, "the archive was not copied");
            int tccPort = Integer.parseInt(Files.readString(portFile).trim());
            server.send("logout");
            assertTrue(stopsListening(tccPort), "the TCC did not end at logout");
        } finally {
            page.close();
        }
    }

    @Test
    void helperFindsTheTccByPortFileAndShowsForwardedUrls(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        RoutedSocket.reset();
        Path portFile = dir.resolve("so.port");
        TccClient client = TccClient.getInstance();
        Page page = new Page();
        try (TccServerStandIn server = new TccServerStandIn(0)) {
            client.readArgs(new String[] {"-server", "127.0.0.1", "-port", Integer.toString(server.getPort()),
                                          "-connectioncookie", "C3", "-portfile", portFile.toString(),
                                          "-logdir", dir.toString()});
            client.run();
            page.add("com.lorranix.tta.client.appletsF.TCCHelper",
                     Map.of("TCCPortFile", portFile.toString(), "HelperID", "h3"));
            page.start();

            server.accept(30000);
            assertNotNull(server.awaitRequest("ns1:init", 30000), "no init");
            assertNotNull(client.getHelper("h3"), "the helper did not join");

            server.send("webserver", "url=javascript:ttaRefresh()", "frame=_top");
            server.send("webserver", "url=http://127.0.0.1/a1", "frame=A");
            server.send("webserver", "url=http://127.0.0.1/a2", "frame=A");
            server.send("webserver", "url=http://127.0.0.1/b1", "frame=B");
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                String document = page.documents.poll(5, TimeUnit.SECONDS);
                assertNotNull(document, "shown so far: " + shown);
                shown.add(document);
            }
            assertEquals(Set.of("http://127.0.0.1/a1 A", "http://127.0.0.1/a2 A", "http://127.0.0.1/b1 B"), shown);
            assertTrue(page.getWindow().calls.contains("ttaRefresh()"), page.getWindow().calls.toString());

            // A URL for a helper that has not joined yet waits until it does.
            server.send("webserver", "url=http://127.0.0.1/later", "frame=_top", "helperid=h6");
            Page later = new Page();
            try {
                later.add("com.lorranix.tta.client.appletsF.TCCHelper",
                          Map.of("TCCPortFile", portFile.toString(), "HelperID", "h6"));
                later.start();
                assertEquals("http://127.0.0.1/later _top", later.documents.poll(10, TimeUnit.SECONDS));
            } finally {
                later.close();
            }
        } finally {
            page.close();
            client.stop();
        }
    }
}
