package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;

abstract class HandshakeBody implements DerEncodable {
	public abstract void encode(OutputStream stream)
		throws IOException;
	public abstract void decode(InputStream stream)
		throws IOException;
	public abstract int getEncodedLength();
}
