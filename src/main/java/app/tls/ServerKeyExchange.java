/*
 * Encodes, decodes, signs and verifies the ServerKeyExchange handshake message. The session's
 * cipher suite decides the content: p, g and gx for Diffie-Hellman key exchange, otherwise an RSA
 * modulus and exponent. Its server certificate type decides the signature: type 1 is RSA over MD5
 * and SHA-1 hashes, type 3 is DSA, other values write none, and type 0 reads none. Both sides sign
 * or check the client random, the server random and the exact parameter bytes, so params must hold
 * the wire encoding. When sending, params and signature are computed lazily by getBodyLength or
 * writeBody; when receiving, readBody captures params and verifies at once.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import app.ApplicationOutputStream;
import app.CertificateException;
import app.CryptoException;
import app.DsaPrivateKey;
import app.DsaSigner;
import app.MD5Digest;
import app.PublicKeyHolder;
import app.RandomSource;
import app.RsaCipher;
import app.RsaPrivateCrtKey;
import app.RsaPublicKey;
import app.Sha1Digest;
import app.TlsUtils;

class ServerKeyExchange extends HandshakeBody {

  private SessionState2 context;

  BigNumberValue p;

  BigNumberValue g;

  BigNumberValue gx;

  private BigNumberValue modulus;

  private BigNumberValue exponent;

  DhKeyPair dhParams;

  private byte[] params;

  private byte[] signature;

  private RandomSource random;

  ServerKeyExchange(SessionState2 context) {
    this.context = context;
  }

  /**
   * Sending side for Diffie-Hellman: generates the server key pair so gx can be sent, and dhParams
   * later combines it with the client's value.
   */
  ServerKeyExchange(RandomSource random, BigInteger p, BigInteger g, SessionState2 context) {

    this.context = context;

    this.random = random;

    this.p = new BigNumberValue(p);

    this.g = new BigNumberValue(g);

    dhParams = new DhKeyPair(this.p.value, this.g.value, random);

    gx = new BigNumberValue(dhParams.getPublicValue());
  }

  /**
   * Sending side for RSA key exchange, carrying the given public key's modulus and exponent.
   */
  ServerKeyExchange(RsaPublicKey key, SessionState2 context) {

    this.context = context;

    modulus = new BigNumberValue(key.getModulus());

    exponent = new BigNumberValue(key.getExponent());
  }

  public void writeBody(OutputStream out) throws IOException {

    if (params == null) {
      computeParams();
    }

    if (signature == null) {
      computeSignature();
    }

    TlsUtils.writeUint24(getBodyLength() - 3, out);

    out.write(params);

    // An empty signature means no signature, in which case neither a length nor any bytes are
    // written; getBodyLength applies the same rule.
    if (signature.length != 0) {
      TlsUtils.writeUint16((short) signature.length, out);
      out.write(signature);
    }
  }

  public void readBody(InputStream in) throws IOException {

    TlsUtils.readUint24(in);

    // Every parameter read is also copied here, so params holds the received bytes unchanged for
    // the signature check.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // key exchange 2: Diffie-Hellman parameters, otherwise an RSA key
    if (context.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH) {

      p = readParam(in, baos);

      g = readParam(in, baos);

      gx = readParam(in, baos);
    }
    else {

      modulus = readParam(in, baos);

      exponent = readParam(in, baos);
    }
    params = baos.toByteArray();

    // certificate type 0: the parameters are not signed
    if (context.suite.serverCertType != 0) {

      // The signature is a 2-byte length followed by that many bytes, and it is checked
      // immediately, so a bad signature makes readBody fail.
      signature = new byte[TlsUtils.readUint16(in) & 0xffff];

      TlsUtils.readFully(signature, in);

      verifySignature();
    }
  }

  public int getBodyLength() {

    if (params == null) {
      computeParams();
    }

    if (signature == null) {
      try {
        computeSignature();
      }
      catch (IOException e) {
        e.printStackTrace();
        // On failure the signature is reset so that a later call retries, and 3 is returned as if
        // the body held nothing.
        signature = null;
        return 3;
      }
    }
    return 3 + params.length + (signature.length == 0 ? 0 : 2 + signature.length);
  }

  public String toString() {

    if (context.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH) {

      return "p = " + p + ", g = " + g + ", gx = " + gx + ", dh = " + dhParams;
    }
    else {

      return "modulus = " + modulus + ", exponent = " + exponent;
    }
  }

  /**
   * params concatenates each value's own encoding in the order p, g, gx or modulus, exponent; a
   * swallowed IOException leaves params as it was.
   */
  void computeParams() {

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      if (context.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH) {

        p.encode(baos);

        g.encode(baos);

        gx.encode(baos);
      }
      else {

        modulus.encode(baos);

        exponent.encode(baos);
      }
      params = baos.toByteArray();
    }
    catch (IOException e) {

    }
  }

  private void computeSignature() throws IOException {

    // Starts empty, so certificate types other than 1 and 3 end with a zero-length signature.
    signature = new byte[0];

    // certificate type 1: RSA signature over MD5 and SHA-1 hashes
    if (context.suite.serverCertType == 1) {

      try {

        RsaCipher cipher = new RsaCipher();

        cipher.initEncrypt((RsaPrivateCrtKey) context.localCertificate.getCertificateStore());

        // This stream writes nowhere and only feeds the MD5 digest; finish returns the hash of
        // everything written to it.
        ApplicationOutputStream digest1Out = new ApplicationOutputStream(OutputStream.nullOutputStream(), new MD5Digest());

        context.clientRandom.encode(digest1Out);

        context.serverRandom.encode(digest1Out);

        digest1Out.write(params);

        ApplicationOutputStream digest2Out = new ApplicationOutputStream(OutputStream.nullOutputStream(), new Sha1Digest());

        context.clientRandom.encode(digest2Out);

        context.serverRandom.encode(digest2Out);

        digest2Out.write(params);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(digest1Out.finish());
        baos.write(digest2Out.finish());

        // The RSA private key encrypts the 16-byte MD5 hash followed by the 20-byte SHA-1 hash, 36
        // bytes in all.
        signature = cipher.encrypt(baos.toByteArray());
      }
      catch (Exception e) {
        throw new IOException(e.toString());
      }
    }
    // certificate type 3: DSA signature
    else if (context.suite.serverCertType == 3) {

      try {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        context.clientRandom.encode(baos);

        context.serverRandom.encode(baos);

        baos.write(params);

        // DSA signs the raw concatenation of both randoms and params, using the RandomSource given
        // to the constructor.
        DsaSigner dsa = new DsaSigner(null, (DsaPrivateKey) context.localCertificate.getCertificateStore(), random, baos.toByteArray());

        signature = dsa.sign();
      }
      catch (Exception e) {
        throw new IOException(e.toString());
      }
    }
  }

  BigNumberValue readParam(InputStream in, OutputStream fork) throws IOException {

    // For input 00 03 01 00 01, len is 3, the value bytes are 01 00 01, and the same five bytes
    // are copied to fork. Masking keeps lengths above 32767 positive.
    int len = TlsUtils.readUint16(in) & 0xffff;

    byte[] b = new byte[len];

    TlsUtils.readFully(b, in);

    TlsUtils.writeUint16(len, fork);

    fork.write(b);

    return new BigNumberValue(b);
  }

  void verifySignature() throws IOException {

    try {

      // For type 3 this key goes unused; the end-entity certificate checks the DSA signature over
      // the same bytes the signer built.
      PublicKeyHolder key = context.peerCertificate.getPublicKey();

      if (context.suite.serverCertType == 3) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        context.clientRandom.encode(baos);

        context.serverRandom.encode(baos);

        baos.write(params);

        if (context.peerCertificate.getEndEntityCertificate().verify(baos.toByteArray(), signature) == false) {
          throw new IOException("Invalid signature");
        }
      }
      else if (context.suite.serverCertType == 1) {

        RsaCipher cipher = new RsaCipher();

        cipher.initDecrypt((RsaPublicKey) key);

        // The decrypted block must hold MD5 then SHA-1 of client random, server random and params,
        // which are recomputed below for comparison.
        byte[] check = cipher.decrypt(signature);

        ByteArrayInputStream bais = new ByteArrayInputStream(check);

        byte[] hash1 = new byte[16];

        byte[] hash2 = new byte[20];

        TlsUtils.readFully(hash1, bais);

        TlsUtils.readFully(hash2, bais);

        ApplicationOutputStream digest1Out = new ApplicationOutputStream(OutputStream.nullOutputStream(), new MD5Digest());

        context.clientRandom.encode(digest1Out);

        context.serverRandom.encode(digest1Out);

        digest1Out.write(params);

        digest1Out.finish();

        ApplicationOutputStream digest2Out = new ApplicationOutputStream(OutputStream.nullOutputStream(), new Sha1Digest());

        context.clientRandom.encode(digest2Out);

        context.serverRandom.encode(digest2Out);

        digest2Out.write(params);

        digest2Out.finish();

        if (digest1Out.getDigest().matches(hash1) == false || digest2Out.getDigest().matches(hash2) == false) {
          throw new IOException("Invalid signature");
        }
      }
    }
    catch (CryptoException e) {
      // Crypto and certificate errors send a fatal handshake_failure alert before being rethrown
      // as an IOException.
      context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
      context.socket.flush();
      throw new IOException(e.toString());
    }
    catch (CertificateException e) {
      context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
      context.socket.flush();
      throw new IOException(e.toString());
    }
  }

  RsaPublicKey getPublicKey() {
    // Meaningful only once the RSA modulus and exponent are set, either by the RSA constructor or
    // by readBody.
    return new RsaPublicKey(modulus.value, exponent.value);
  }
}
