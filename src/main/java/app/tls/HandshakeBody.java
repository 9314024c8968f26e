/*
 * Base for handshake message bodies that maps the generic encode, decode and encodedLength calls
 * onto each body's writeBody, readBody and getBodyLength.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;

abstract class HandshakeBody implements DerEncodable {
	public abstract void writeBody(OutputStream stream)
		throws IOException;
	public abstract void readBody(InputStream stream)
		throws IOException;
	public abstract int getBodyLength();

	public void encode(OutputStream stream)
		throws IOException {
		writeBody(stream);
	}

	public void decode(InputStream stream)
		throws IOException {
		readBody(stream);
	}

	public int encodedLength() {
		return getBodyLength();
	}
}
