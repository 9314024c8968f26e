package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.lorranix.stubs.tcclocal.LocalClient;
import com.lorranix.tta.client.tcc.lwplugin.RecordingHost;

class TCCHelperTest {

    @Test
    @Timeout(30)
    void connectsToTheGivenPortAndShowsWhatTheClientAsks() throws Exception {
        LocalClient client = new LocalClient(List.<String[]>of(new String[] { "http://localhost/sgd/a.html", "main" }));
        new Thread(client).start();
        RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/"));
        host.add("com.lorranix.tta.client.tcc.lwplugin.pluginF.TCCHelper", Map.of("TCCPort", Integer.toString(client.getPort()),
            "Server", "localhost", "Port", "8080", "ConnectionCookie", "ab%2Bc", "HelperID", "h2",
            "ObjectName", "app", "TransactionID", "t2"));
        host.start();
        try {
            assertEquals("http://localhost/sgd/a.html main", host.nextShown());
            String init = client.received.get(0);
            assertTrue(init.contains("<ns1:helperInit") && init.contains(">ab%2Bc</connectioncookie>")
                && init.contains(">true</toldlisteningport>"), init);
            while (client.received.size() < 2)
                Thread.sleep(20);
            assertTrue(client.received.get(1).contains(">t2</helperrequestid></ns1:helperLaunchReady>"));
        } finally {
            host.close();
            client.close();
        }
    }

    @Test
    @Timeout(30)
    void findsARelativePortFileInTheGivenTccDirectory(@TempDir Path dir) throws Exception {
        LocalClient client = new LocalClient(List.<String[]>of(new String[] { "http://localhost/sgd/a.html", "main" }));
        new Thread(client).start();
        RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/"));
        host.add("com.lorranix.tta.client.tcc.lwplugin.pluginF.TCCHelper", Map.of("TCCPortFile", "tcc.port",
            "tccdir", dir.toString(), "Server", "localhost", "Port", "8080", "ConnectionCookie", "c1", "HelperID", "h3"));
        host.start();
        try {
            client.writePortFile(dir.resolve("tcc.port").toFile());
            assertEquals("http://localhost/sgd/a.html main", host.nextShown());
        } finally {
            host.close();
            client.close();
        }
    }
}
