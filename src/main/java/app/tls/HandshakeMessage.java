/*
 * Reads and writes one handshake message: a header, a 24-bit body length and a typed body. decode
 * reads the whole body into rawBody first, picks the body class from the header type and lets that
 * body parse a copy that still begins with the length, since each body's readBody reads the length
 * itself. encode resends rawBody when one was decoded and otherwise lets the body write itself. A
 * failure while a body is written or parsed sends a fatal handshake_failure alert and aborts the
 * socket, unless the connection is already aborted, then rethrows.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.TlsUtils;

class HandshakeMessage implements DerEncodable {
	HandshakeHeader header;
	HandshakeBody body;
	private byte[] rawBody;
	private SessionState2 connection;

	HandshakeMessage(SessionState2 connection) {
		this.header = new HandshakeHeader();
		this.connection = connection;
		this.rawBody = new byte[0];
	}

	HandshakeMessage(int type, HandshakeBody body,
		SessionState2 connection) {
		this.header = new HandshakeHeader(type);
		this.body = body;
		this.connection = connection;
		this.rawBody = new byte[0];
	}

	public void encode(OutputStream stream)
		throws IOException {
		this.header.encode(stream);
		// A decoded message keeps its received bytes, so encoding it again writes them back
		// unchanged instead of rebuilding them from the parsed body.
		if(this.rawBody.length != 0) {
			TlsUtils.writeUint24(this.rawBody.length, stream);
			stream.write(this.rawBody);
		} else {
			try {
				this.body.encode(stream);
			} catch(IOException e) {
				if(!this.connection.aborted) {
					// fatal alert, handshake_failure
					this.connection.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
					this.connection.socket.abort();
				}
				throw e;
			}
		}
	}

	public void decode(InputStream stream)
		throws IOException {
		this.header.decode(stream);
		int len = TlsUtils.readUint24(stream);
		this.rawBody = readBody(len, stream);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The length is written back ahead of the body because every readBody starts by consuming
		// the 24-bit length.
		TlsUtils.writeUint24(len, buffer);
		buffer.write(this.rawBody);
		ByteArrayInputStream inputStream =
			new ByteArrayInputStream(buffer.toByteArray());
		switch(this.header.type) {
		case 0:
			this.body = new HelloRequest();
			break;
		case 1:
			this.body = new ClientHello2();
			break;
		case 2:
			this.body = new ServerHello();
			break;
		case 11:
			this.body = new Certificate(
				this.connection,
				!this.connection.client);
			break;
		case 12:
			this.body = new ServerKeyExchange(this.connection);
			break;
		case 13:
			this.body = new CertificateRequest();
			break;
		case 14:
			this.body = new ServerHelloDone();
			break;
		case 15:
			this.body = new CertificateVerify(this.connection);
			break;
		case 16:
			// The constructor chosen depends on the key exchange of the negotiated suite, so the
			// suite must be set before this message is decoded.
			if(this.connection.suite.keyExchange == CipherSuite.KEY_EXCHANGE_DH)
				this.body = new ClientKeyExchange(
					this.connection.serverKeyExchange,
					this.connection);
			else this.body = new ClientKeyExchange(
					this.connection
						.localCertificate,
					this.connection);
			break;
		case 20:
			this.body = new Finished(this.connection,
				!this.connection.client);
			break;
		default:
			// fatal alert, unexpected_message
			this.connection.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNEXPECTED_MESSAGE);
			this.connection.socket.abort();
			throw new IOException(new StringBuffer(
				"Unknown handshake type ")
				.append(this.header.type).toString());
		}
		try {
			this.body.decode(inputStream);
		} catch(IOException e) {
			if(!this.connection.aborted) {
				// fatal alert, handshake_failure
				this.connection.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_HANDSHAKE_FAILURE);
				this.connection.socket.abort();
			}
			throw e;
		}
	}

	private static byte[] readBody(int len, InputStream stream)
		throws IOException {
		// Capping both the buffer's initial capacity and the chunk at 4096 keeps a large declared
		// length from being allocated all at once; e.g. len 10000 reads 4096, 4096, then 1808.
		ByteArrayOutputStream body = new ByteArrayOutputStream(
			len < 4096 ? len : 4096);
		byte chunk[] = new byte[len < 4096 ? len : 4096];
		int remaining = len;
		while(remaining > 0) {
			int n = remaining < chunk.length
				? remaining : chunk.length;
			TlsUtils.readFully(chunk, 0, n, stream);
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

	public int encodedLength() {
		// The body's length already includes its 3-byte length field.
		return this.header.encodedLength()
			+ this.body.encodedLength();
	}

	public String toString() {
		if(this.body != null) {
			return new StringBuffer("Type ")
				.append(this.header.toString())
				.append(", body= ")
				.append(this.body.toString())
				.toString();
		}
		return new StringBuffer("Type ")
			.append(this.header.toString()).toString();
	}
}
