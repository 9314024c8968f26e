package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The digests, HMAC and ciphers of the SSL handshake and records, and the names of
 * certificates, give what the JDK gives.
 */
@Timeout(30)
class CryptoTest {
    private static byte[] bytes(long seed, int n) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] jdk(String alg, String mode, byte[] key, byte[] iv, byte[] data, int opmode) throws Exception {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(mode);
        if (iv == null)
            c.init(opmode, new SecretKeySpec(key, alg));
        else
            c.init(opmode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    @Test
    void digestsAndHmacMatchTheJdk() throws Exception {
        for (int len : new int[] { 0, 1, 55, 56, 64, 65, 300 }) {
            byte[] data = bytes(len, len);
            Digest[] ours = { new MD5Digest(), new Sha1Digest(), new MD2Digest() };
            String[] names = { "MD5", "SHA-1", "MD2" };
            for (int i = 0; i < ours.length; i++) {
                // a byte, then the rest in one call, as the record layer feeds them
                if (len > 0)
                    ours[i].update(data[0]);
                ours[i].update(data, Math.min(1, len), len - Math.min(1, len));
                ours[i].finish();
                assertArrayEquals(MessageDigest.getInstance(names[i]).digest(data), ours[i].digest, names[i] + " " + len);
            }
            byte[] key = bytes(len + 1, 16 + len % 80);
            int[] algs = { 5, 1 };
            String[] macs = { "HmacMD5", "HmacSHA1" };
            for (int i = 0; i < algs.length; i++) {
                Hmac hmac = new Hmac(algs[i], key);
                hmac.update(data, 0, len);
                hmac.finish();
                Mac mac = Mac.getInstance(macs[i]);
                mac.init(new SecretKeySpec(key, macs[i]));
                assertArrayEquals(mac.doFinal(data), hmac.digest, macs[i] + " " + len);
            }
        }
    }

    @Test
    void ciphersMatchTheJdk() throws Exception {
        byte[] data = bytes(1, 64);
        byte[] out = new byte[64];

        byte[] rc4Key = bytes(2, 16);
        ArcfourCipher rc4 = new ArcfourCipher();
        rc4.setKey(new KeyParameter(rc4Key));
        rc4.encrypt(data, 0, 64, out, 0);
        assertArrayEquals(jdk("ARCFOUR", "ARCFOUR", rc4Key, null, data, javax.crypto.Cipher.ENCRYPT_MODE), out);

        byte[] desKey = bytes(3, 8), iv = bytes(4, 8);
        BlockCipherState des = new BlockCipherState(1);
        des.setKey(new KeyParameter(desKey));
        des.setIv(iv);
        // two records in a row: the chain carries on from the last block
        des.encrypt(data, 0, 32, out, 0);
        des.encrypt(data, 32, 32, out, 32);
        assertArrayEquals(jdk("DES", "DES/CBC/NoPadding", desKey, iv, data, javax.crypto.Cipher.ENCRYPT_MODE), out);

        byte[] tdesKey = bytes(5, 24);
        DesEngine tdes = new DesEngine(1);
        tdes.setKey(new KeyParameter(tdesKey));
        tdes.setIv(iv);
        tdes.encrypt(data, 0, 64, out, 0);
        assertArrayEquals(jdk("DESede", "DESede/CBC/NoPadding", tdesKey, iv, data, javax.crypto.Cipher.ENCRYPT_MODE), out);
        DesEngine back = new DesEngine(1);
        back.setKey(new KeyParameter(tdesKey));
        back.setIv(iv);
        // decrypted in place, as the record layer may hand the same buffer
        back.decrypt(out, 0, 64, out, 0);
        assertArrayEquals(data, out);
    }

    @Test
    void cbcModeDecryptsInPlace() throws Exception {
        byte[] key = bytes(6, 8), iv = bytes(7, 8), data = bytes(8, 40);
        byte[] buf = jdk("DES", "DES/CBC/NoPadding", key, iv, data, javax.crypto.Cipher.ENCRYPT_MODE);
        BlockCipherState ecb = new BlockCipherState(0);
        CbcMode cbc = new CbcMode(ecb, iv.clone());
        cbc.setKey(new KeyParameter(key));
        cbc.decrypt(buf, 0, buf.length, buf, 0);
        assertArrayEquals(data, buf);
    }

    @Test
    void nameWithAccentedLettersEncodes() throws Exception {
        DistinguishedName dn = new DistinguishedName();
        dn.setName("Zo\u00eb");
        dn.setOrganization("Soci\u00e9t\u00e9 G\u00e9n\u00e9rale");
        dn.setEmail("zoe@example.com");
        assertEquals("1.2.840.113549.1.9.1=#160f7a6f65406578616d706c652e636f6d,CN=Zo\u00eb,O=Soci\u00e9t\u00e9 G\u00e9n\u00e9rale",
            new X500Principal(TlsUtils.toByteArray(dn)).getName());
    }
}
