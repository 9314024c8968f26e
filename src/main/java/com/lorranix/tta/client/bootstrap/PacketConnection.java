/*
 * Carries length-prefixed packets over one socket. connect opens it through RoutedSocket and wraps
 * its streams; readPacket reads one packet into a TvPacket wrapped as an AsadMessage; writePacket
 * sends a message's bytes. connect must run before reading or writing. writePacket and close are
 * synchronized, while readPacket is not and reuses the header and len arrays across calls. Each
 * packet begins with a four-byte magic and a four-byte length that counts the whole packet.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.client.platform.AwtHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;

class PacketConnection {
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Filled by readHeader and readLength, then copied into the first eight bytes of each packet's
	 * array.
	 */
	private byte header[] = new byte[4];
	private byte len[] = new byte[4];
	private static final int INITIAL_BUFFER_SIZE = 8192;

	protected final void connect(String host, int port, URL codeBase, boolean ssl) throws IOException {
		Object encObj = null;


		// When the helper supplies a method, it is invoked with a null receiver for a connect
		// privilege; any failure is ignored and the socket is opened anyway.
		Method encenableMethod = AwtHelper.getEnablePrivilegeMethod();
		if (encenableMethod != null) {
			try {
				encenableMethod.invoke(encObj, new Object[] { "UniversalConnect" });
			} catch (Exception ex) {
			}
		}

		socket = RoutedSocket.openSocket(host, port, codeBase, ssl);

		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
	}

	protected final AsadMessage readPacket() throws IOException {
		TvPacket packet = null;

		readHeader();
		int size = readLength();
		// Starts at no more than INITIAL_BUFFER_SIZE bytes, so a large announced length alone does
		// not allocate the full size before any body arrives.
		byte[] data = new byte[Math.min(size, INITIAL_BUFFER_SIZE)];
		System.arraycopy(header, 0, data, 0, 4);

		System.arraycopy(len, 0, data, 4, 4);

		// Grow the buffer only as the packet body actually arrives
		int offset = 8;
		// Each pass fills the buffer to its current length, then doubles it, capped at size; long
		// arithmetic keeps the doubling from overflowing. For size 20000 it reads to 8192, grows
		// to 16384, reads, grows to 20000 and reads the rest. An early end of stream makes
		// readFully throw EOFException.
		while (offset < size) {
			if (offset == data.length) {
				byte[] grown = new byte[(int) Math.min((long) size, (long) data.length * 2)];
				System.arraycopy(data, 0, grown, 0, offset);
				data = grown;
			}
			int count = data.length - offset;
			input.readFully(data, offset, count);
			offset += count;
		}
		// The array handed to TvPacket includes the eight header bytes as well as the body.
		packet = new TvPacket(data);
		return new AsadMessage(packet);
	}

	// The packet starts with the magic bytes "ASAD"
	private void readHeader() throws IOException {
		boolean isValid = true;
		input.readFully(header, 0, 4);

		if ( !(header[0] == 65 && header[1] == 83 && header[2] == 65 && header[3] == 68) ) {
			isValid = false;
		}

		if (!isValid)
			throw new IOException("Invalid magic: " + new String(header));
	}

	// Little-endian length of the whole packet, header included
	private int readLength() throws IOException {
		input.readFully(len);

		// Each byte is widened as unsigned and shifted into place, lowest first: bytes 16,0,0,0
		// give 16 and 0,1,0,0 give 256. A top byte of 128 or more makes the int negative, so the
		// check below rejects it along with anything under 8, the size of magic plus length.
		int size = (len[0] < 0 ? 256 + len[0] : (int) len[0])
			| (len[1] < 0 ? 256 + len[1] << 8 : len[1] << 8)
			| (len[2] < 0 ? 256 + len[2] << 16 : len[2] << 16)
			| (len[3] < 0 ? 256 + len[3] << 24 : len[3] << 24);

		if (size < 8) {
			throw new IOException("Invalid packet length: " + size);
		}

		return size;
	}

	/**
	 * Writes the first sizeInBytes bytes of the packet data and flushes; throws if connect has not
	 * run or close has cleared the stream.
	 */
	protected synchronized void writePacket(AsadMessage message) throws IOException {
		if (output == null) {
			throw new IOException("Attempt to write when no connection");
		}
		output.write(message.asPacket().getData(), 0, message.sizeInBytes());
		output.flush();
	}

	/**
	 * Each resource is closed and cleared only if set, so a second call does nothing; if one close
	 * throws, the later ones are skipped.
	 */
	final synchronized void close() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
		if (output != null) {
			output.close();
			output = null;
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	protected Socket getSocket() {
		return socket;
	}

}
