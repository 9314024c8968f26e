package app.tls;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * The test peer: the JDK's own SSL 3.0 server, run in a JVM of its own whose
 * java.security properties leave SSLv3, RC4, 3DES and the export suites enabled.
 * main(keystore...) opens one server socket per keystore, prints "PORT n" for each,
 * and echoes one line per connection as "echo:LINE".
 */
public class SslPeer {
    static final String[] SUITES = {
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" };

    public static void main(String[] args) throws Exception {
        for (String store : args) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("SSLv3");
            ctx.init(kmf.getKeyManagers(), null, null);
            SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
            ss.setEnabledProtocols(new String[] { "SSLv3" });
            ss.setEnabledCipherSuites(SUITES);
            System.out.println("PORT " + ss.getLocalPort());
            Thread t = new Thread(() -> serve(ss));
            t.setDaemon(true);
            t.start();
        }
        System.out.flush();
        // ends when the test closes our stdin
        while (System.in.read() >= 0) {
        }
    }

    private static void serve(SSLServerSocket ss) {
        while (true) {
            try {
                SSLSocket s = (SSLSocket) ss.accept();
                new Thread(() -> echo(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void echo(SSLSocket s) {
        try (SSLSocket sock = s) {
            sock.setSoTimeout(10000);
            BufferedReader r = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
            String line = r.readLine();
            OutputStream out = sock.getOutputStream();
            out.write(("echo:" + line + " " + sock.getSession().getCipherSuite() + "\n").getBytes("ISO-8859-1"));
            out.flush();
            r.readLine();
        } catch (IOException e) {
            // the client went away or refused us
        }
    }

    /** Starts the peer in its own JVM and returns it with its ports. */
    public static Started start(String... stores) throws Exception {
        java.io.File security = java.io.File.createTempFile("open", ".security");
        security.deleteOnExit();
        java.nio.file.Files.write(security.toPath(), "jdk.tls.disabledAlgorithms=\n".getBytes("ISO-8859-1"));
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.security.properties=" + security);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(SslPeer.class.getName());
        for (String store : stores)
            cmd.add(new java.io.File(SslPeer.class.getResource(store).toURI()).getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int[] ports = new int[stores.length];
        for (int i = 0; i < ports.length; i++) {
            String line = r.readLine();
            if (line == null || !line.startsWith("PORT ")) {
                p.destroy();
                throw new IOException("peer did not start: " + line);
            }
            ports[i] = Integer.parseInt(line.substring(5));
        }
        return new Started(p, ports);
    }

    public static final class Started implements AutoCloseable {
        final Process process;
        public final int[] ports;

        Started(Process process, int[] ports) {
            this.process = process;
            this.ports = ports;
        }

        public void close() throws Exception {
            process.getOutputStream().close();
            if (!process.waitFor(5, TimeUnit.SECONDS))
                process.destroyForcibly();
        }
    }
}
