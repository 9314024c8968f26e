package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import app.asn1.Asn1Integer;
import app.asn1.Sequence;

/**
 * A PKCS#12 file written by openssl (pkcs12 -export -legacy -macalg sha1
 * -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES, password "secret") is read, checked
 * and written back.
 */
@Timeout(30)
class Pkcs12StoreTest {
    private static InputStream file() {
        return Pkcs12StoreTest.class.getResourceAsStream("openssl-legacy.p12");
    }

    @Test
    void readsVerifiesAndRewritesStore() throws Exception {
        Pkcs12Store store = new Pkcs12Store("secret", file());
        assertTrue(store.verifyMac());
        ValidationStep cert = store.getEndEntityCertificate();
        assertEquals("localhost", cert.getSubject().getName());
        RsaPrivateCrtKey key = (RsaPrivateCrtKey) store.getCertificate();
        assertEquals(((RsaPublicKey) cert.getPublicKey()).getModulus(), key.getKey().getModulus());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.encode(out);
        Pkcs12Store again = new Pkcs12Store("secret", new ByteArrayInputStream(out.toByteArray()));
        assertTrue(again.verifyMac());
        assertEquals(key.getKey().getModulus(), ((RsaPrivateCrtKey) again.getCertificate()).getKey().getModulus());
    }

    @Test
    void builtStoreKeepsItsChain() throws Exception {
        Pkcs12Store read = new Pkcs12Store("secret", file());
        ValidationStep cert = read.getEndEntityCertificate();
        Pkcs12Store built = new Pkcs12Store("secret", read.getKeyInfo(), read.getCertificateChain(), Pkcs5Scheme.MODE_SHA_3DES, "peer");
        assertEquals(cert, built.getEndEntityCertificate());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        built.encode(out);
        Pkcs12Store again = new Pkcs12Store("secret", new ByteArrayInputStream(out.toByteArray()));
        assertTrue(again.verifyMac());
        assertEquals(cert, again.getEndEntityCertificate());
        // the MAC key and the certificates' key are derived with 2048 iterations, as the private key's is
        Sequence macData = (Sequence) new Sequence(new ByteArrayInputStream(out.toByteArray())).getElement(2);
        assertEquals(2048, ((Asn1Integer) macData.getElement(2)).getValue().intValue());
        assertEquals(2048, ((SafeContents) again.getBags().elementAt(1)).getPbeParams().getIterationCount());

        // a password beyond ASCII encrypts the certificates as the reader decrypts them
        Pkcs12Store accented = new Pkcs12Store("p\u00e4sswort", read.getKeyInfo(), read.getCertificateChain(), Pkcs5Scheme.MODE_SHA_3DES, "peer");
        out.reset();
        accented.encode(out);
        assertEquals(cert, new Pkcs12Store("p\u00e4sswort", new ByteArrayInputStream(out.toByteArray())).getEndEntityCertificate());
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(IOException.class, () -> new Pkcs12Store("wrong", file()));
    }
}
