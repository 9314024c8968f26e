/*
 * Builds and checks the signature in a CertificateVerify handshake message. The constructor
 * snapshots the running MD5 and SHA-1 handshake hashes from the shared session state and finishes
 * each as a two-stage hash keyed with the master secret. writeBody signs those results with the
 * local key, and readBody verifies them against the peer certificate's key. The instance must
 * therefore be created after the master secret is set, and messages added to the handshake hashes
 * later are not covered. RSA signs the 36 bytes of MD5 and SHA-1 output, while DSA signs an input
 * built from the SHA-1 inner hash.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.CertificateException;
import app.CryptoException;
import app.DsaPrivateKey;
import app.DsaPublicKey;
import app.DsaSigner;
import app.EncodedKey;
import app.MD5Digest;
import app.RsaCipher;
import app.RsaPrivateCrtKey;
import app.RsaPublicKey;
import app.Sha1Digest;
import app.TlsUtils;

class CertificateVerify extends HandshakeBody {

  private SessionState2 context;

  private MD5Digest md5Inner;

  private MD5Digest md5Outer;

  private Sha1Digest sha1Inner;

  private Sha1Digest sha1Outer;

  private byte[] signature;

  CertificateVerify(SessionState2 context) {

    this.context = context;

    // The pads are 48 bytes for MD5 and 40 for SHA-1; inner pad bytes are 0x36 and outer pad bytes
    // are 0x5C.
    byte[] md5Pad1 = new byte[48];

    byte[] md5Pad2 = new byte[48];
    TlsUtils.fill(md5Pad1, (byte) 0x36);

    TlsUtils.fill(md5Pad2, (byte) 0x5C);

    // Cloned so that finishing this copy leaves the session's running hash free to keep absorbing
    // messages.
    md5Inner = (MD5Digest) this.context.handshakeMd5.clone();

    md5Outer = new MD5Digest();

    md5Inner.update(this.context.masterSecret);

    md5Inner.update(md5Pad1);

    md5Inner.finish();

    md5Outer.update(this.context.masterSecret);

    md5Outer.update(md5Pad2);

    // The outer hash covers the master secret, the outer pad and the 16-byte inner result.
    md5Outer.update(md5Inner.digest);

    md5Outer.finish();

    byte[] sha1Pad1 = new byte[40];

    byte[] sha1Pad2 = new byte[40];
    TlsUtils.fill(sha1Pad1, (byte) 0x36);

    TlsUtils.fill(sha1Pad2, (byte) 0x5C);

    sha1Inner = (Sha1Digest) this.context.handshakeSha1.clone();

    sha1Outer = new Sha1Digest();

    sha1Inner.update(this.context.masterSecret);

    sha1Inner.update(sha1Pad1);

    sha1Inner.finish();

    sha1Outer.update(this.context.masterSecret);

    sha1Outer.update(sha1Pad2);

    sha1Outer.update(sha1Inner.digest);

    sha1Outer.finish();
  }

  public void writeBody(OutputStream out) throws IOException {

    if (signature == null) {
      computeSignature();
    }

    // getBodyLength is 5 plus the signature length, so the length field covers the 2-byte
    // signature length prefix plus the signature.
    TlsUtils.writeUint24(getBodyLength() - 3, out);

    TlsUtils.writeUint16((short) signature.length, out);

    out.write(signature);
  }

  public void readBody(InputStream in) throws IOException {

    TlsUtils.readUint24(in);

    // Masking with 0xffff keeps lengths of 32768 and above positive; a short of -32768 becomes
    // 32768.
    signature = new byte[TlsUtils.readUint16(in) & 0xffff];

    TlsUtils.readFully(signature, in);

    try {

      EncodedKey key = context.peerCertificate.getPublicKey();

      if (key.algorithm().equals("RSA")) {

        RsaCipher cipher = new RsaCipher();

        cipher.initDecrypt((RsaPublicKey) key);

        // The decrypted block is expected to hold the 16-byte MD5 result followed by the 20-byte
        // SHA-1 result.
        byte[] check = cipher.decrypt(signature);

        ByteArrayInputStream bais = new ByteArrayInputStream(check);

        byte[] hash1 = new byte[16];

        byte[] hash2 = new byte[20];

        TlsUtils.readFully(hash1, bais);

        TlsUtils.readFully(hash2, bais);

        if (md5Outer.matches(hash1) == false || sha1Outer.matches(hash2) == false) {
          throw new CryptoException("Invalid signature");
        }
      }
      else if (key.algorithm().equals("DSA")) {

        // The DSA input is the master secret, 40 bytes of 0x5C and the SHA-1 inner digest, the
        // same bytes computeSignature builds, so both sides work over identical data.
        byte[] block = new byte[40];
        TlsUtils.fill(block, (byte) 0x5C);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(context.masterSecret);
        baos.write(block);
        baos.write(sha1Inner.digest);

        DsaSigner dsa = new DsaSigner((DsaPublicKey) key, signature, baos.toByteArray());

        if (dsa.verify() == false) {
          throw new CryptoException("Invalid signature");
        }
      }
      else {
        throw new CertificateException("Unknown signature algorithm " + key.algorithm());
      }
    }
    catch (Exception e) {
      context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
      context.socket.flush();
      throw new IOException(e.toString());
    }
  }

  public int getBodyLength() {

    if (signature == null) {
      // Signing happens here on first use so the length is known before writeBody writes it. On
      // failure, 5 is returned and signature stays null, so writeBody tries again.
      try {
        computeSignature();
      }
      catch (IOException e) {
        e.printStackTrace();
        return 5;
      }
    }
    return 5 + signature.length;
  }

  private void computeSignature() throws IOException {

    try {
      
      EncodedKey key = context.localCertificate.getCertificateStore();
      
      if (key.algorithm().equals("RSA")) {

        RsaCipher cipher = new RsaCipher();

        cipher.initEncrypt((RsaPrivateCrtKey) key);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(md5Outer.digest);
        baos.write(sha1Outer.digest);

        // The private CRT key encrypts the 36-byte concatenation of both outer digests.
        signature = cipher.encrypt(baos.toByteArray());
      }
      else if (key.algorithm().equals("DSA")) {

        byte[] block = new byte[40];
        TlsUtils.fill(block, (byte) 0x5C);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(context.masterSecret);
        baos.write(block);
        baos.write(sha1Inner.digest);

        // Signing draws its randomness from context.random.
        DsaSigner dsa = new DsaSigner(null, (DsaPrivateKey) key, context.random, baos.toByteArray());

        signature = dsa.sign();
      }
      else {
        throw new CertificateException("Unknown signature algorithm " + key.algorithm());
      }
    }
    catch (CertificateException e) {
      throw new IOException(e.toString());
    }
    catch (CryptoException ce) {
      throw new IOException(ce.toString());
    }
  }

  public String toString() {
    return "MD5 = " + md5Outer + ", SHA = " + sha1Outer;
  }
}
