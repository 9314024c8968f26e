/*
 * Carries the Finished handshake message: 16 MD5 bytes then 20 SHA-1 bytes that the session state
 * has already computed for the client or server side. writeBody sends the stored values. readBody
 * compares the received bytes with them and sends a fatal handshake_failure alert on a mismatch.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.Digest;
import app.TlsUtils;

class Finished extends HandshakeBody {

  private SessionState2 context;

  private byte[] md5Hash;

  private byte[] sha1Hash;

  static int CLIENT_LABEL = 0x434C4E54;

  static int SERVER_LABEL = 0x53525652;

  Finished(SessionState2 context, boolean fromClient) {

    this.context = context;

    if (fromClient) {

      // The arrays are taken by reference at construction, so the session state's hash fields must
      // already be set by then.
      md5Hash = this.context.md5ClientFinished;

      sha1Hash = this.context.sha1ClientFinished;
    }
    else {

      md5Hash = this.context.md5ServerFinished;

      sha1Hash = this.context.sha1ServerFinished;
    }
  }

  public void writeBody(OutputStream out) throws IOException {

    TlsUtils.writeUint24(getBodyLength() - 3, out);

    out.write(md5Hash);

    out.write(sha1Hash);
  }

  public void readBody(InputStream in) throws IOException {

    TlsUtils.readUint24(in);

    byte[] md5 = new byte[16];

    byte[] sha1 = new byte[20];

    TlsUtils.readFully(md5, in);

    TlsUtils.readFully(sha1, in);

    // Both hashes must match; with 16- and 20-byte hashes the body length is 3 + 36 = 39.
    if (Digest.arraysEqual(md5, md5Hash) == false || Digest.arraysEqual(sha1, sha1Hash) == false) {

      context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
      context.socket.flush();

      throw new IOException("Incorrect handshake hash: should be " + toString() + "; is md5 = " + TlsUtils.toHexString(md5) + ", sha = " + TlsUtils.toHexString(sha1));
    }
  }

  public int getBodyLength() {
    return 3 + md5Hash.length + sha1Hash.length;
  }

  public String toString() {
    return "md5 = " + TlsUtils.toHexString(md5Hash) + ", sha = " + TlsUtils.toHexString(sha1Hash);
  }
}
