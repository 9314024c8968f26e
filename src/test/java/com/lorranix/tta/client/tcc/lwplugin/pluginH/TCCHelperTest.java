package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.lorranix.stubs.tcclocal.LocalClient;
import com.lorranix.tta.client.tcc.lwplugin.RecordingHost;

class TCCHelperTest {

    private static final String APPLET = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TCCHelper";
    private static final String VERSION = "5.10.901";

    @Test
    @Timeout(30)
    void waitsForThePortFileThenShowsWhatTheClientAsks(@TempDir Path dir) throws Exception {
        LocalClient client = new LocalClient(List.of(
            new String[] { "http://localhost/sgd/a.html", "main" },
            new String[] { "javascript:focusApp()", "main" },
            new String[] { "http://localhost/sgd/b.html", "main" }));
        new Thread(client).start();
        File portFile = dir.resolve("tcc.port").toFile();
        RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/"));
        host.add(APPLET, Map.of("TCCPortFile", portFile.getPath(), "Server", "localhost", "Port", "8080",
            "ConnectionCookie", "c%2B1", "HelperID", "h1", "ObjectName", "app", "TransactionID", "t1"));
        host.start();
        try {
            client.writePortFile(portFile);
            assertEquals("http://localhost/sgd/a.html main", host.nextShown());
            assertEquals("http://localhost/sgd/b.html main", host.nextShown());
            assertTrue(host.times.get(1) - host.times.get(0) >= 90);
            assertTrue(host.getWindow().calls.contains("focusApp()"));
            String init = client.received.get(0);
            assertTrue(init.contains("<ns1:helperInit") && init.contains(">c%2B1</connectioncookie>")
                && init.contains(">h1</helperid>") && init.contains(">8080</port>"), init);
            while (client.received.size() < 2)
                Thread.sleep(20);
            assertTrue(client.received.get(1).contains(">t1</helperrequestid></ns1:helperLaunchReady>"));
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
        host.add(APPLET, Map.of("TCCPortFile", "tcc.port", "tccdir", dir.toString(), "Server", "localhost",
            "Port", "8080", "ConnectionCookie", "c1", "HelperID", "h3"));
        host.start();
        try {
            client.writePortFile(dir.resolve("tcc.port").toFile());
            assertEquals("http://localhost/sgd/a.html main", host.nextShown());
        } finally {
            host.close();
            client.close();
        }
    }

    @Test
    @Timeout(30)
    void neverStartsAnUnverifiedClientAndShowsTheErrorPage(@TempDir Path dir) throws Exception {
        Path clientDir = Files.createDirectories(dir.resolve("clients/x64/" + VERSION));
        Path marker = dir.resolve("started");
        Path exe = Files.writeString(clientDir.resolve("ttatcc"), "touch '" + marker + "'\n");
        exe.toFile().setExecutable(true);
        RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/clients/"));
        host.add(APPLET, Map.of("TCCPortFile", dir.resolve("tcc.port").toString(), "tccdir", dir.toString(),
            "StartTCC", "true", "TCCArch", "x64", "Server", "localhost", "Port", "8080"));
        host.start();
        try {
            assertEquals("http://localhost/sgd/clients/../../resources/jsp/errorclient.jsp?err=noclient _self",
                host.nextShown());
            assertFalse(Files.exists(marker));
        } finally {
            host.close();
        }
    }

    @Test
    void looksInTheDownloadDirectoryThenTheUserInstall(@TempDir Path dir) throws Exception {
        Path downloads = dir.resolve("tcc"), home = dir.resolve("home"), userInstall = dir.resolve("user");
        Files.createDirectories(downloads.resolve("clients/x64/" + VERSION));
        Files.writeString(downloads.resolve("clients/x64/" + VERSION + "/ttatcc"), "");
        Files.createDirectories(userInstall.resolve("clients/x64/" + VERSION));
        Files.writeString(userInstall.resolve("clients/x64/" + VERSION + "/ttatcc"), "");
        Files.createDirectories(home.resolve(".lorranix"));
        Files.writeString(home.resolve(".lorranix/clients.conf"), "x64-4.0:/nowhere\nx64-" + VERSION + ":" + userInstall + "\n");
        String oldHome = System.getProperty("user.home");
        Field cache = UnixClientLocator.class.getDeclaredField("userConfigCache");
        cache.setAccessible(true);
        System.setProperty("user.home", home.toString());
        cache.set(null, null);
        try {
            RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/"));
            Applet applet = host.add(APPLET, Map.of("tccdir", downloads.toString(), "TCCArch", "x64"));
            TccHelper helper = new TccHelper(applet, (TccMessageHandler) applet, false);
            Method findClients = TccHelper.class.getDeclaredMethod("findClients", String[].class);
            findClients.setAccessible(true);
            assertEquals(Arrays.asList(
                    downloads.resolve("clients/x64/" + VERSION + "/ttatcc").toString(),
                    userInstall.resolve("clients/x64/" + VERSION + "/ttatcc").toString()),
                findClients.invoke(helper, (Object) new String[] { VERSION, "9.9" }));
        } finally {
            System.setProperty("user.home", oldHome);
            cache.set(null, null);
        }
    }

    @Test
    void acceptsAClientOnlyWhenItsWholeFileMatchesAChecksum(@TempDir Path dir) throws Exception {
        byte[] content = new byte[5000];
        Arrays.fill(content, (byte) 7);
        Path exe = Files.write(dir.resolve("ttatcc"), content);
        String good = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(content));
        content[4999] = 8;
        String other = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(content));
        Method verify = TccHelper.class.getDeclaredMethod("verifyChecksum", String.class, List.class);
        verify.setAccessible(true);
        assertTrue((Boolean) verify.invoke(null, exe.toString(), Arrays.asList(other, good.toUpperCase())));
        assertFalse((Boolean) verify.invoke(null, exe.toString(), Arrays.asList(other)));
        assertFalse((Boolean) verify.invoke(null, exe.toString(), Arrays.asList((String) null)));
    }

    @Test
    void keepsTheHostOfAServerGivenAsHostAndPort() throws Exception {
        RecordingHost host = new RecordingHost(new URL("http://localhost/sgd/"));
        Applet applet = host.add(APPLET, Map.of("Server", "sgd.example.com:8080"));
        TccHelper helper = new TccHelper(applet, (TccMessageHandler) applet, false);
        Method serverBaseUrl = TccHelper.class.getDeclaredMethod("serverBaseUrl");
        serverBaseUrl.setAccessible(true);
        assertEquals("http://sgd.example.com:8080", serverBaseUrl.invoke(helper));
    }
}
