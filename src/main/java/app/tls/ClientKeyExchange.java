/*
 * Carries the client's key exchange contribution in one of two forms, chosen by the constructor
 * used. With a ServerKeyExchange, the message holds the client's Diffie-Hellman public value and
 * both sides derive a shared secret from it. With a Certificate, it holds a pre-master secret
 * encrypted under an RSA public key. A non-null RandomSource builds the client's outgoing message;
 * without one the instance is empty and readBody fills it on the receiving side.
 * getPreMasterSecret hands the secret on, and clearSecret then wipes the stored value.
 */
package app.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import app.CryptoException;
import app.RandomSource;
import app.RsaCipher;
import app.RsaPrivateCrtKey;
import app.TlsUtils;

class ClientKeyExchange extends HandshakeBody {

  private SessionState2 context;

  BigNumberValue publicValue;

  private DhKeyPair dhParams;

  private ServerKeyExchange serverKeyExchange;

  private BigInteger sharedSecret;

  private Certificate certificate;

  private byte[] preMasterSecret;

  private byte[] encryptedPreMaster;

  ClientKeyExchange(ServerKeyExchange serverKeyExchange, SessionState2 context) {
    this(serverKeyExchange, null, context);
  }

  ClientKeyExchange(ServerKeyExchange serverKeyExchange, RandomSource random, SessionState2 context) {

    this.context = context;

    this.serverKeyExchange = serverKeyExchange;

    if (random != null) {

      // Generates a key pair from the server's p and g and combines it with the server's public
      // value gx immediately, so the secret is ready before sending.
      dhParams = new DhKeyPair(serverKeyExchange.p.value, serverKeyExchange.g.value, random);

      publicValue = new BigNumberValue(dhParams.getPublicValue());

      sharedSecret = dhParams.computeSecret(serverKeyExchange.gx.value);
    }
    else {
      publicValue = new BigNumberValue();
    }
  }

  ClientKeyExchange(Certificate certificate, SessionState2 context) {
    this(certificate, null, context);
  }

  ClientKeyExchange(Certificate certificate, RandomSource random, SessionState2 context) {

    this.context = context;

    this.certificate = certificate;

    if (random != null) {

      // The pre-master secret is the encoded protocol version followed by 46 random bytes.
      byte[] preMaster = new byte[46];
      random.nextBytes(preMaster);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
        new ProtocolVersion().encode(baos);
        baos.write(preMaster);
      }
      catch (IOException e) {
        throw new IllegalStateException(e.toString());
      }
      preMasterSecret = baos.toByteArray();

      try {
        RsaCipher cipher = new RsaCipher();

        cipher.setRandom(random);
        // A ServerKeyExchange in the certificate's session state supplies a temporary RSA key,
        // which takes priority over the key in the certificate.
        if (certificate.context.serverKeyExchange == null) {
          cipher.initEncrypt(certificate.getPublicKey());
        }
        else {
          cipher.initEncrypt(certificate.context.serverKeyExchange.getPublicKey());
        }
        encryptedPreMaster = cipher.encrypt(preMasterSecret);
      }
      catch (CryptoException e) {
        throw new IllegalStateException(e.toString());
      }
    }
  }

  public void writeBody(OutputStream out) throws IOException {

    TlsUtils.writeUint24(getBodyLength() - 3, out);

    if (serverKeyExchange != null) {
      publicValue.encode(out);
    }
    else {
      // The ciphertext is written without its own length prefix; readBody takes the whole body
      // length as its size.
      out.write(encryptedPreMaster);
    }
  }

  public void readBody(InputStream in) throws IOException {

    int l = TlsUtils.readUint24(in);

    if (serverKeyExchange != null) {

      publicValue.decode(in);

      // The receiving side pairs the client's public value with its own key pair from the
      // ServerKeyExchange.
      sharedSecret = serverKeyExchange.dhParams.computeSecret(publicValue.value);
    }
    else {

      encryptedPreMaster = new byte[l];

      TlsUtils.readFully(encryptedPreMaster, in);

      try {
        RsaCipher cipher = new RsaCipher();

        // The temporary RSA key, when set, is used instead of the certificate's private key,
        // matching the key choice made when encrypting.
        if (context.tempRsaKey != null) {
          cipher.initDecrypt(context.tempRsaKey);
        }
        else {
          cipher.initDecrypt((RsaPrivateCrtKey) certificate.getCertificateStore());
        }
        preMasterSecret = cipher.decrypt(encryptedPreMaster);
      }
      catch (CryptoException e) {
        
        /* 
         * Decryption failed: go on with a random pre-master secret
         */
        preMasterSecret = new byte[48];
        context.random.nextBytes(preMasterSecret);
      }
    }
  }

  public int getBodyLength() {

    return 3 + (serverKeyExchange != null ? publicValue.encodedLength() : encryptedPreMaster.length);
  }

  byte[] getPreMasterSecret() {

    if (serverKeyExchange != null) {
      // In Diffie-Hellman mode the bytes are derived from the shared BigInteger on each call;
      // clearSecret replaces that value with zero.
      return new BigNumberValue(sharedSecret).toBytes();
    }
    // A copy is returned so that clearSecret, which zero-fills the stored array, does not wipe the
    // caller's bytes; call this before clearSecret.
    byte[] copyOfSecret = new byte[preMasterSecret.length];

    System.arraycopy(preMasterSecret, 0, copyOfSecret, 0, preMasterSecret.length);

    return copyOfSecret;
  }

  void clearSecret() {

    if (serverKeyExchange != null) {
      sharedSecret = BigInteger.valueOf(0);
    }
    else {
      TlsUtils.fill(preMasterSecret, (byte) 0);
    }
  }

  public String toString() {

    if (serverKeyExchange != null) {
      return "gx = " + publicValue + ", dh = " + dhParams + ", skx = {" + serverKeyExchange + "}, k = " + sharedSecret;
    }
    else {
      return "pms = " + TlsUtils.toHexString(preMasterSecret);
    }
  }
}
