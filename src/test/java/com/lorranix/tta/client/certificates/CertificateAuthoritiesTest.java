package com.lorranix.tta.client.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ValidationStep;
import app.tls.SslPeer;
import com.lorranix.tta.client.bootstrap.CertificateAuthorityException;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.platform.PageFixture;
import com.sun.net.httpserver.HttpServer;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 6: the CA comes from the code base (../cgi-bin/ttacustomca.cgi/ca.der), else from the
 * built-in ones; the certificate dialog accepts or refuses it.
 */
@Timeout(60)
class CertificateAuthoritiesTest {

    /** Presses the button with the label in the certificate dialog once it shows. */
    private static void press(String label) {
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing()) {
                            for (Button b : PageFixture.find((Dialog) w, Button.class)) {
                                if (b.getLabel().equals(label)) {
                                    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // test over
            }
        }).start();
    }

    @Test
    void takesTheCaFromTheCodeBaseAndAsksTheUserAboutIt() throws Exception {
        PageFixture page = new PageFixture();
        try {
            CertificateAuthorities fromServer = new CertificateAuthorities(page.codeBase);
            assertFalse(fromServer.isFromBuiltIn());
            ValidationStep ca = fromServer.getCertificates()[0];
            assertEquals("Stand-in CA", ca.getSubject().getName());

            URL elsewhere = new URL(page.codeBase, "/none/tta/");
            CertificateAuthorities builtIn = new CertificateAuthorities(elsewhere);
            assertTrue(builtIn.isFromBuiltIn());
            assertTrue(builtIn.getCertificates().length > 0);

            press("Accept");
            assertTrue(new CertificateDialog(ca).showDialog());
            press("Don't Accept");
            assertFalse(new CertificateDialog(ca).showDialog());
        } finally {
            page.close();
        }
    }

    /** Two TLS servers whose certificates have the same issuer name, CN=localhost, but different keys. */
    @Test
    void asksAgainForAnotherCertificateOfTheSameIssuerName() throws Exception {
        SslPeer.Started peer = SslPeer.start("peer.p12", "other.p12");
        int[] securePort = { peer.ports[0] };
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/cgi-bin/ttawebtop.cgi", ex -> {
            byte[] body = ("SECUREPORT=" + securePort[0] + "\n").getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        try {
            // no ca.der here: the built-in CAs, which signed neither, so the user is asked
            URL codeBase = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/tta/");
            RoutedSocket.reset();
            press("Accept");
            RoutedSocket.openSocket("localhost", securePort[0], codeBase).close();
            // the accepted certificate is taken again without asking
            RoutedSocket.reset();
            RoutedSocket.openSocket("localhost", securePort[0], codeBase).close();

            securePort[0] = peer.ports[1];
            RoutedSocket.reset();
            press("Don't Accept");
            assertThrows(CertificateAuthorityException.class,
                () -> RoutedSocket.openSocket("localhost", securePort[0], codeBase));
        } finally {
            web.stop(0);
            peer.close();
            RoutedSocket.reset();
        }
    }
}
