package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.TlsUtils;

/**
 * The type byte of a handshake message. The 24-bit length that follows it is
 * written and read by each message body.
 */
class HandshakeHeader implements DerEncodable {
	int type;

	HandshakeHeader() {
	}

	HandshakeHeader(int type) {
		this.type = type;
	}

	public void encode(OutputStream stream) throws IOException {
		stream.write(this.type);
	}

	public void decode(InputStream stream) throws IOException {
		this.type = TlsUtils.readUint8(stream) & 0xff;
	}

	public int encodedLength() {
		return 1;
	}

	public String toString() {
		return HandshakeType.getName(this.type);
	}
}
