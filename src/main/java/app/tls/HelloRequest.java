/*
 * Encodes the HelloRequest handshake message, whose body is only a 3-byte length of zero.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.TlsUtils;

class HelloRequest extends HandshakeBody {

  public void writeBody(OutputStream out) throws IOException {

    TlsUtils.writeUint24(0, out);
  }

  public void readBody(InputStream in) throws IOException {

    TlsUtils.readUint24(in);
  }

  public int getBodyLength() {
    return 3;
  }
}
