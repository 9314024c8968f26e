package com.lorranix.tta.client.tcc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.host.AppletHost;
import com.lorranix.stubs.tcc.TccServerStandIn;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.applet.print.TccClient;
import java.net.URL;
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
 * Job 3: the TCC Helper finds the TCC through its port file, joins it, and shows what the server
 * forwards: URLs in their frames, javascript: URLs in the page window.
 */
@Timeout(60)
class TccHelperAppletTest {

    private final String savedHome = System.getProperty("user.home");

    @org.junit.jupiter.api.AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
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
        } finally {
            page.close();
            client.stop();
        }
    }
}
