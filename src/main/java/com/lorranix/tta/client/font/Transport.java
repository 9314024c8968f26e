/*
 * Reads framed packets through a PacketHandler thread into a reused header and payload buffer, and
 * offers little-endian readers over that payload. It also writes acknowledgement packets to the
 * socket's buffered output. Each frame is a type byte followed by a two-byte little-endian body
 * length. receive and the read*At methods share one payload array, so values must be read before
 * the next receive. Writes are synchronized on this transport.
 */
package com.lorranix.tta.client.font;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Transport implements com.lorranix.tta.client.dialogs.TimerListener {

    // Attributes
    protected static final int MAX_PAYLOAD_SIZE = 65536; // 2 ^ 16

    protected PacketHandler reader;
    protected BufferedOutputStream output;
    protected Socket socket;
    protected byte[] header;
    protected byte type;
    protected int length;
    protected boolean active;
    private Packet packet;
    protected byte[] payload;
    private static final int ACK_WINDOW = 4096;
    private long unacked;

    public Transport(Socket socket) throws IOException {
	this.header = new byte[3];
	this.active = false;
	this.payload = new byte[MAX_PAYLOAD_SIZE];
	this.reader = new PacketHandler(socket, this);
	this.output = new BufferedOutputStream(socket.getOutputStream());
	this.socket = socket;
	this.packet = new Packet();
	// The reader thread starts only after every field is assigned, since the handler was given
	// this transport.
	this.reader.start();
    }

    /**
     * Grows the payload by replacing it without copying the old bytes; a smaller request keeps the
     * current array.
     */
    protected byte[] ensurePayload(int n) {
	if (n > this.payload.length) {
	    this.payload = new byte[n];
	}
	return this.payload;
    }

    public void stop() {
	this.active = false;
	if (this.reader != null) {
	    this.reader.halt();
	}
	// With no reader, later receive calls return the type 5 packet at once.
	this.reader = null;
    }

    public void close() {
	try {
	    this.stop();
	    if (this.output != null) {
		this.output.close();
    }
	    this.output = null;
	    if (this.socket != null) {
		this.socket.close();
	    }
	    this.socket = null;
	} catch (IOException ioe) {}
    }

    private final int readUnsignedShort(byte[] buffer, int offset) {
	return ((int)buffer[offset] & 0xff) |
	    (((int)buffer[offset + 1] & 0xff) << 8);
    }

    private final int readInt24(byte[] buffer, int offset) {
	 return ((int)buffer[offset] & 0xff) |
		(((int)buffer[offset + 1] & 0xff) << 8) |
		(((int)buffer[offset + 2] & 0xff) << 16);
    }

    private final int toUnsigned(byte b) {
	return ((int)b) & 0xff;
    }

    private final int readShort(byte[] buffer, int offset) {
	// Unlike readUnsignedShort, the high byte keeps its sign, so bytes 0x00, 0x80 give -32768.
	return ((short)buffer[offset]) & 0xff |
	    ((((short)buffer[offset + 1]) << 8));
    }

    /**
     * OutputStream.write keeps only the low eight bits, so this writes the low byte first; for
     * example, 3 becomes 3, 0.
     */
    private void writeShort(int value) throws IOException {
	this.output.write(value);
	this.output.write(value >> 8);
    }

    /*
     * Sends a packet of type 52 with the value 3 as its
     * two-byte length field.
     */
    public synchronized void sendAck() throws IOException {
	this.output.write(52);
	this.writeShort(3);
	this.output.flush();
    }

    public Packet receive() {
	byte[] closeBody = {1};
	this.type = -1;
	this.length = 0;
	if (this.reader != null) {
	    this.reader.readPacket(this.header, this.header.length,
				    this.payload, this.payload.length);
	    if (this.header[0] >= 0) {
		// For header bytes 7, 0x10, 0x01, the type is 7 and the length is 0x0110, or 272.
		this.length = this.readUnsignedShort(this.header, 1);
		this.type = this.header[0];
		// The returned packet and its payload are the same objects on every call and are not
		// copied.
		this.packet.set(this.type, this.length, this.getPayload());
		return this.packet;
	    }
	}
	this.packet.set((byte) 5, 1, closeBody);
	return this.packet;
    }

    public byte[] getPayload() {
	return this.payload;
    }

    public int readShortAt(int offset) {
	return this.readShort(this.payload, offset);
    }

    public int readUnsignedShortAt(int offset) {
	return this.readUnsignedShort(this.payload, offset);
    }

    public int readInt24At(int offset) {
	return this.readInt24(this.payload, offset);
    }

    public int readUnsignedByteAt(int offset) {
	return this.toUnsigned(this.payload[offset]);
    }

    public int getLength() {
	return this.length;
    }

    /*
     * Told by the reader's buffer how many bytes were taken from it; sends
     * the flow-control ack (type 44, no body) for each full window of 4096.
     */
    public synchronized void onTick(long millis) throws IOException {
	this.unacked += millis;
	// If unacked is 3000 and millis is 5000, the total of 8000 sends one ack and leaves 3904 for
	// later; with no output, the count keeps growing.
	while (this.unacked >= ACK_WINDOW && this.output != null) {
	    this.output.write(44);
	    this.writeShort(0);
	    this.output.flush();
	    this.unacked -= ACK_WINDOW;
	}
    }
}
