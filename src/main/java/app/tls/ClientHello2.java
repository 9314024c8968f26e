/*
 * Encodes and decodes the ClientHello handshake message: protocol version, client random, session
 * id, cipher suite list and compression method list, in that order. The no-argument constructor
 * gives empty values for receiving, and the other constructor fills them for sending.
 * getBodyLength counts every field so that writeBody can emit the 3-byte length first.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.RandomSource;
import app.TlsUtils;

class ClientHello2 extends HandshakeBody {

  private ProtocolVersion version;

  public HandshakeRandom random;

  public SessionId sessionId;

  public short[] cipherSuites;

  public byte[] compressionMethods;

  public ClientHello2() {

    version = new ProtocolVersion();

    random = new HandshakeRandom();

    sessionId = new SessionId();

    cipherSuites = new short[0];

    compressionMethods = new byte[0];
  }

  public ClientHello2(short[] suites, RandomSource random, SessionId sessionId) {

    this.version = new ProtocolVersion();

    this.random = new HandshakeRandom(random);

    // A null session id is replaced with a fresh empty SessionId, so encoding always has an object
    // to write.
    if (sessionId == null) {
      this.sessionId = new SessionId();
    }
    else {
      this.sessionId = sessionId;
    }
    // The suites are copied, so later changes to the caller's array do not alter this message.
    cipherSuites = new short[suites.length];

    System.arraycopy(suites, 0, cipherSuites, 0, suites.length);

    // Only compression method 0 is offered.
    compressionMethods = new byte[1];

    compressionMethods[0] = 0;
  }

  public void writeBody(OutputStream out) throws IOException {

    TlsUtils.writeUint24(getBodyLength() - 3, out);

    version.encode(out);

    random.encode(out);

    sessionId.encode(out);

    // The length is given in bytes, two per suite; three suites give 6.
    TlsUtils.writeUint16((short) (2 * cipherSuites.length), out);

    for (int i = 0; i < cipherSuites.length; i++) {

      TlsUtils.writeUint16(cipherSuites[i], out);
    }

    out.write(compressionMethods.length);

    out.write(compressionMethods);
  }

  public void readBody(InputStream in) throws IOException {

    // The whole body is buffered first, so parsing stays within the declared length and any bytes
    // past the compression methods are left unread.
    byte[] netEncoded = new byte[TlsUtils.readUint24(in)];

    TlsUtils.readFully(netEncoded, in);

    ByteArrayInputStream bais = new ByteArrayInputStream(netEncoded);

    version.decode(bais);

    random.decode(bais);

    sessionId.decode(bais);

    // The byte count is masked so counts of 32768 and up stay positive, then halved to get the
    // suite count.
    cipherSuites = new short[(TlsUtils.readUint16(bais) & 0xFFFF) / 2];

    for (int i = 0; i < cipherSuites.length; i++) {
      cipherSuites[i] = TlsUtils.readUint16(bais);
    }

    compressionMethods = new byte[TlsUtils.readUint8(bais) & 0xFF];

    for (int i = 0; i < compressionMethods.length; i++) {
      compressionMethods[i] = TlsUtils.readUint8(bais);
    }
  }

  public int getBodyLength() {

    // For two suites and one compression method this adds 3 + version + random + session id + 2 +
    // 4 + 1 + 1.
    return 3 + version.encodedLength() + random.encodedLength() + sessionId.encodedLength() + 2 + 2
        * cipherSuites.length + 1 + compressionMethods.length;
  }

  public String toString() {

    String s = "Version = " + version + ", random = " + random + ", sessionID = " + sessionId + ", cipherSuites = " + cipherSuites.length
        + " {";

    for (int i = 0; i < cipherSuites.length; i++) {

      s = s + Integer.toString(cipherSuites[i], 16);

      if (i < cipherSuites.length - 1) {
        s = s + ", ";
      }
      else {
        s = s + "}, ";
      }
    }

    s = s + "compressionMethods = " + compressionMethods.length + " {";

    for (int i = 0; i < compressionMethods.length; i++) {

      s = s + Integer.toString(compressionMethods[i], 16);

      if (i < compressionMethods.length - 1) {
        s = s + ", ";
      }
      else {
        s = s + "}";
      }
    }
    return s;
  }
}
