/*
 * Encodes and decodes the ServerHello handshake message: version, server random, session id,
 * chosen cipher suite and compression method. Sending uses the three-argument constructor;
 * receiving uses the empty constructor followed by readBody.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.RandomSource;
import app.TlsUtils;

class ServerHello extends HandshakeBody {

  public ProtocolVersion version;

  public HandshakeRandom random;

  public SessionId sessionId;

  public short cipherSuite;

  public byte compressionMethod;

  public ServerHello() {

    version = new ProtocolVersion();

    random = new HandshakeRandom();

    sessionId = new SessionId();
  }

  public ServerHello(short cipherSuite, SessionId sessionId, RandomSource random) {

    version = new ProtocolVersion();

    this.random = new HandshakeRandom(random);

    // The session id is stored as given, without a null check, so the caller must supply one.
    this.sessionId = sessionId;

    this.cipherSuite = cipherSuite;

    compressionMethod = 0;
  }

  public void writeBody(OutputStream out) throws IOException {

    TlsUtils.writeUint24(getBodyLength() - 3, out);

    version.encode(out);

    random.encode(out);

    sessionId.encode(out);

    TlsUtils.writeUint16(cipherSuite, out);

    out.write(compressionMethod);
  }

  public void readBody(InputStream in) throws IOException {

    // Fields are read straight from the stream in the order writeBody writes them; the declared
    // length is read but not used.
    TlsUtils.readUint24(in);

    version.decode(in);

    random.decode(in);

    sessionId.decode(in);

    cipherSuite = TlsUtils.readUint16(in);

    compressionMethod = TlsUtils.readUint8(in);
  }

  public int getBodyLength() {

    // After the variable-length fields come the 2-byte cipher suite and the 1-byte compression
    // method.
    return 3 + version.encodedLength() + random.encodedLength() + sessionId.encodedLength() + 2 + 1;
  }

  public String toString() {
    return "Version = " + version + ", sessionID = " + sessionId + ", cipherSuite = " + cipherSuite + ", compressionMethod = " + compressionMethod
        + ", random = " + random;
  }
}
