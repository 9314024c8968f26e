package com.lorranix.tta.client.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ValidationStep;
import com.lorranix.tta.client.platform.PageFixture;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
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
}
