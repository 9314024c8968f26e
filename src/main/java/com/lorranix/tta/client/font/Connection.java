package com.lorranix.tta.client.font;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {
    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    protected boolean ready = true;
    private int flags;
    private byte[] buffer;
    private Packet packet; // Shared instance
    /**
     * Instantiates a new Connection that will use the socket
     * for transport.
     */
    protected Connection(Socket socket) {
	this.socket = socket;
	this.input = null;
	this.output = null;
	this.buffer = new byte[128];
	this.packet = new Packet(); // Shared instance

	try {
	    this.input = new BufferedInputStream(this.socket.getInputStream());
	    this.output = new BufferedOutputStream(this.socket.getOutputStream());
	} catch (IOException ioe) {
	}
    }

    protected final synchronized void setReady(boolean b) {
	if (b) {
	    this.notifyAll();
	}
	this.ready = b;
    }

    /**
     * Pre-allocates at least n bytes in this
     * Connection object's internal buffer
     * and returns this buffer so that
     * further copies with arraycopy don't
     * create garbage. The buffer is used
     * during packet reading.
     */
    private byte[] ensureBuffer(int n) {
	if (this.buffer.length < n) {
	    this.buffer = new byte[n];
	}
	return this.buffer;
    }

    /**
     * Reads a packet from the socket into the shared Packet
     * instance. When the stream ends or fails, the packet
     * gets type 5.
     */
    protected final Packet receive() {
	synchronized (this) {
	    if (!this.ready) {
		try {
		    this.wait();
		} catch (InterruptedException ie) {}
	    }
	}
	if (this.input != null) {
	    try {
		int type = this.input.read();
		int lo = this.input.read();
		int hi = this.input.read();
		if ((type >= 0) && (lo >= 0) && (hi >= 0)) {
		    int n = (lo & 0xff) | ((hi & 0xff) << 8);
		    byte[] b = this.ensureBuffer(n);
		    int i = 0;
		    int len = 0;
		    while (i < n) {
			len = this.input.read(b, i, n - i);
			if (len < 0) {
			    break;
			}
			i += len;
		    }
		    if (i == n) {
			this.packet.set((byte) type, n, b);
			return this.packet;
		    }
		}
	    } catch (IOException ioe) {}
	}
	byte[] closeBody = {1};
	this.packet.set((byte) 5, 1, closeBody);
	return this.packet;
    }

    /**
     * Writes the data contained in the packet parameter to
     * the socket.
     */
    protected final synchronized int send(Packet packet) {
	if (this.output == null) {
	    return -1;
	}
	try {
	    output.write(packet.getType());
	    byte[] data = packet.getData();
	    if (data != null) {
		int dataLen = packet.getLength();
		int lo = dataLen & 0xff;
		int hi = (dataLen >> 8) & 0xff;
		output.write(lo);
		output.write(hi);
		output.write(packet.getData());
	    } else {
		output.write(0);
		output.write(0);
	    }
	    this.output.flush();
	    return 0;
	} catch (IOException ioe) {
	}
	return -1;
    }

    protected final void close() {
	try {
	    this.socket.close();
	} catch (IOException ioe) {}
	this.socket = null;
	this.input = null;
	this.output = null;
    }

    /**
     * Sets the flags for transport.
     */
    protected final void setFlags(int flags) {
	this.flags = flags;
    }

    protected final int testFlag(int flagBit) {
	return (this.flags & flagBit);
    }
}
