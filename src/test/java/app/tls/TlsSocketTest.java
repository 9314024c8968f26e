package app.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import app.RandomSource;
import app.SecureRandomSource;
import app.SeedRandomSource;
import app.ValidationStep;
import com.lorranix.q.pkginfo.Base64Encoder;
import com.lorranix.tta.client.bootstrap.CertificateAuthorityException;
import com.lorranix.tta.client.bootstrap.RoutedSocket;

/**
 * The SSL 3.0 client against the JDK's SSLServerSocket (in a JVM of its own, see SslPeer):
 * opened by RoutedSocket and SecureConnector as the client opens it, and directly set up as
 * SecureConnector sets it up.
 */
@Timeout(60)
class TlsSocketTest {
    private static SslPeer.Started peer;
    private static int goodPort, expiredPort;

    @BeforeAll
    static void startPeer() throws Exception {
        peer = SslPeer.start("peer.p12", "expired.p12");
        goodPort = peer.ports[0];
        expiredPort = peer.ports[1];
    }

    @AfterAll
    static void stopPeer() throws Exception {
        peer.close();
    }

    /** The parameters as SecureConnector.connectProxiedOrDirect builds them. */
    static SecurityParameters params(short... suites) {
        SecurityParameters params = new SecurityParameters();
        params.setCertificateVerifier(new CertificateVerifier(false));
        params.setCipherSuites(suites);
        params.setServerMode(false);
        params.setSslv2Hello(false);
        RandomSource rand = new SecureRandomSource();
        RandomSource seed = new SeedRandomSource();
        byte[] sessionId = new byte[32];
        rand.generateBytes(sessionId);
        seed.seed(sessionId);
        params.setRandomSource(seed);
        return params;
    }

    private static String exchange(TlsSocket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((text + "\n").getBytes("ISO-8859-1"));
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
    }

    private static byte[] certificateOf(String store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new java.io.File(SslPeer.class.getResource(store).toURI()))) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks.getCertificate("peer").getEncoded();
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The web server's secure probe names the port; its ca.der is the root the server certificate must chain to. */
    @Test
    void routedSocketOpensSecureConnectionCheckedAgainstTheCa() throws Exception {
        byte[][] ca = { certificateOf("peer.p12") };
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/cgi-bin/ttawebtop.cgi",
            ex -> reply(ex, ("SECUREPORT=" + goodPort + "\nRANDOMSEED=32\n").getBytes("ISO-8859-1")));
        web.createContext("/cgi-bin/ttacustomca.cgi/ca.der", ex -> reply(ex, ca[0]));
        web.start();
        try {
            URL codeBase = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/tta/");
            RoutedSocket.reset();
            Socket socket = RoutedSocket.openSocket("localhost", goodPort, codeBase);
            try {
                assertTrue(exchange((TlsSocket) socket, "routed").startsWith("echo:routed SSL_RSA_"));
            } finally {
                socket.close();
            }

            // a root that did not sign the server's certificate
            ca[0] = certificateOf("expired.p12");
            RoutedSocket.reset();
            assertThrows(CertificateAuthorityException.class,
                () -> RoutedSocket.openSocket("localhost", goodPort, codeBase));
        } finally {
            web.stop(0);
            RoutedSocket.reset();
        }
    }

    @Test
    void handshakeAndDataWithEachOfferedSuite() throws Exception {
        short[] suites = { 0x04, 0x0A, 0x03 };
        String[] names = { "SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5" };
        for (int i = 0; i < suites.length; i++) {
            TlsSocket socket = new TlsSocket("127.0.0.1", goodPort, params(suites[i]));
            try {
                assertEquals(suites[i], socket.getSession().cipherSuite);
                ValidationStep cert = (ValidationStep) socket.getServerCertificate().certificates.elementAt(0);
                assertEquals("localhost", cert.getSubject().getName());
                assertEquals("echo:hello " + names[i], exchange(socket, "hello"));
            } finally {
                socket.close();
            }
        }
    }

    @Test
    void expiredServerCertificateIsRefused() {
        IOException e = assertThrows(IOException.class,
            () -> new TlsSocket("127.0.0.1", expiredPort, params((short) 0x04)));
        assertTrue(e.getMessage().contains("expired"), e.getMessage());
    }

    @Test
    void connectThroughProxyAsksForBasicCredentials() throws Exception {
        String credentials = Base64Encoder.encode("user:secret".getBytes("ISO-8859-1"));
        try (ConnectProxy proxy = new ConnectProxy(credentials, ConnectProxy.Tamper.NONE)) {
            HttpConnectProxySocket anonymous = new HttpConnectProxySocket("127.0.0.1", goodPort,
                "127.0.0.1", proxy.port(), "", params((short) 0x04), false);
            ProtocolException e = assertThrows(ProtocolException.class, anonymous::reissueConnect);
            assertTrue(e.getMessage().contains("407"), e.getMessage());
            assertEquals("Basic realm=\"test\"", anonymous.getHeader("proxy-authenticate"));
            anonymous.close();
            // closed before any handshake: the proxy connection is closed too
            assertTrue(anonymous.isClosed());

            HttpConnectProxySocket hps = new HttpConnectProxySocket("127.0.0.1", goodPort,
                "127.0.0.1", proxy.port(), "Proxy-Authorization: Basic " + credentials + "\r\n",
                params((short) 0x0A), false);
            hps.reissueConnect();
            hps.performClientHandshake();
            assertEquals("CONNECT 127.0.0.1:" + goodPort + " HTTP/1.0", proxy.lastRequestLine);
            assertEquals("echo:through SSL_RSA_WITH_3DES_EDE_CBC_SHA", exchange(hps, "through"));
            hps.close();
        }
    }

    @Test
    void alteredRecordsAreRejected() throws Exception {
        try (ConnectProxy macProxy = new ConnectProxy(null, ConnectProxy.Tamper.MAC);
             ConnectProxy versionProxy = new ConnectProxy(null, ConnectProxy.Tamper.VERSION)) {
            HttpConnectProxySocket hps = new HttpConnectProxySocket("127.0.0.1", goodPort,
                "127.0.0.1", macProxy.port(), params((short) 0x04), true);
            IOException e = assertThrows(IOException.class, () -> exchange(hps, "x"));
            assertTrue(e.getMessage().contains("Bad MAC"), e.getMessage());

            HttpConnectProxySocket hps2 = new HttpConnectProxySocket("127.0.0.1", goodPort,
                "127.0.0.1", versionProxy.port(), params((short) 0x0A), true);
            e = assertThrows(IOException.class, () -> exchange(hps2, "x"));
            assertTrue(e.getMessage().contains("Invalid version"), e.getMessage());
        }
        // a padding length past the record fails as a bad MAC does
        try (ConnectProxy paddingProxy = new ConnectProxy(null, ConnectProxy.Tamper.PADDING)) {
            HttpConnectProxySocket hps = new HttpConnectProxySocket("127.0.0.1", goodPort,
                "127.0.0.1", paddingProxy.port(), params((short) 0x0A), true);
            IOException e = assertThrows(IOException.class, () -> exchange(hps, "x"));
            assertTrue(e.getMessage().contains("Bad MAC"), e.getMessage());
        }
    }
}
