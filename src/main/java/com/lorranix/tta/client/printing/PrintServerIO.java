/*
 * Carries framed packets over a socket for a PrintDataEngine. run loops on its own thread, reading
 * each packet with readPacket and passing it to the listener until a type 9 packet arrives or
 * running is cleared; writePacket sends the same 10-byte header layout, and setRunning(false)
 * makes the next readPacket wait until notified. Any read that cannot produce a whole packet
 * yields a MSG_BYE packet instead, so callers always get a packet.
 */
package com.lorranix.tta.client.printing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class PrintServerIO implements Runnable {

    private Socket	  socket;
    private BufferedInputStream  input;
    private BufferedOutputStream output;
    private PrintDataEngine listener;
    /**
     * Cleared to stop run or to pause reads; setRunning(true) also wakes a waiting reader.
     */
    protected boolean	  running;

    public PrintServerIO(Socket socket, PrintDataEngine listener) {
	this.running = true;
	this.socket = socket;
	this.listener = listener;
	input  = null;
	output = null;
	try {
	    input  = new BufferedInputStream(socket.getInputStream());
	    output = new BufferedOutputStream(socket.getOutputStream());
	}
	catch (IOException ex) {
	    DebugLog.log(1, "PrintServerIO Constructor: "+ex);
	}
    }

    public synchronized void setRunning(boolean running) {
	if (running) {
	    notifyAll();
	}
	this.running = running;
    }

    public void wakeUp() {
	notifyWaiters();
    }

    public synchronized void notifyWaiters() {
        notifyAll();
    }

    public void run() {
	AippPacket packet;
	boolean done = false;
	while (running) {
	    packet = readPacket();
	    // packet type 9 ends the loop
	    if (packet.getType() == 9) done = true;
	    if (listener != null) {
		listener.processPacket(packet);
	    }
	    if (done == true) {
		running = false;
	    }
	}
	DebugLog.log(4, "PrintServerIO: run finished");
    }

    public AippPacket readPacket() {

        synchronized(this) {
	    if (!running) {
		try {
		    // A single wait: after one notification the read goes ahead even if running is still
		    // false.
		    wait();
		}
		catch(java.lang.InterruptedException ex) {
		    DebugLog.log(1, "Read: "+ex);
		}
	    }
	}
	AippPacket ret = null;
	if (input != null) {
	    try {
		int type = 0;
		int length = 0;
		int subtype = 0;
		int r1 = input.read();
		int r2 = input.read(); 
		int r3 = input.read(); 
		int r4 = input.read(); 
		int r5 = input.read(); 
		int r6 = input.read();
		int r7 = input.read(); 
		int r8 = input.read();
		int r9 = input.read(); 
		int r10 = input.read();
		// an incomplete header yields an empty packet
		if (r1 >= 0 && r2 >= 0 && r3 >= 0 && r4 >= 0 && r5 >= 0
		    && r6 >= 0 && r7 >= 0 && r8 >= 0 && r9 >= 0 && r10 >= 0) {
		    // Header: type, a 16-bit little-endian length, subtype, then the bytes writePacket
		    // fills with a 16-bit sequence and 32-bit flags, both little-endian. The length counts
		    // the 7 header bytes after it plus the payload, so 27 means a 20-byte payload.
		    type     = (r1 & 0xFF);
		    length   = (r2 & 0xFF | ((r3 & 0xFF) << 8));
		    subtype  = (r4 & 0xFF);
		    int len = length - 7;
		    byte[] payload = new byte[len];
		    int current = 0;
		    int result = 0;
		    // read may return fewer bytes than asked, so this loops until the payload is full or
		    // the stream ends; a short payload gives no packet.
		    while (current < len) { 
			result = input.read(payload, current, len-current);
			if (result < 0) break;
			current += result;
		    }

		    if (current == len) { 
			ret = new AippPacket(
			    (byte) type, 
			    (byte) subtype, 
                            ((r6 & 0xFF) << 8 | (r5 & 0xFF)),
			    ((r10 & 0xFF) << 24 | (r9 & 0xFF) << 16 | (r8 & 0xFF) << 8 | (r7 & 0xFF)),
			    payload);
		    }
		}
	    }
	    catch(IOException ex) {
		DebugLog.log(1, "Read: "+ex);
	    } 
	} 
	if (ret == null) { // did not read packet data
	    ret = new AippPacket (PrintJobHost.MSG_BYE);
	}
	return ret;
    }

    /**
     * Synchronized so two writers cannot interleave frames; returns 0 once flushed, -1 when there
     * is no stream or a write fails.
     */
    public synchronized int writePacket(AippPacket packet) {
	int r = -1;
	if (output == null) {
	    return r;
	}
	try {
	    output.write(packet.getType());
	    int len      = packet.getPayloadLength() + 7;
	    int sequence = packet.getSequence();
	    int flags    = packet.getFlags();
	    int r1       = len & 0xFF;
	    int r2       = (len >> 8) & 0xFF;
	    int r3       = sequence & 0xFF;
	    int r4       = (sequence >> 8) & 0xFF;
	    int r5       = flags & 0xFF;
	    int r6       = (flags >> 8) & 0xFF;
	    int r7       = (flags >> 16) & 0xFF;
	    int r8       = (flags >> 24) & 0xFF;
	    output.write(r1);
	    output.write(r2);
	    output.write(packet.getSubtype());
	    output.write(r3);
	    output.write(r4);
	    output.write(r5);
	    output.write(r6);
	    output.write(r7);
	    output.write(r8);
	    if (packet.getPayload() != null) {
		output.write(packet.getPayload());
	    }
	    output.flush();
	    r = 0;
	}
	catch(IOException ex) {
	    DebugLog.log(1, "write: "+ex);
	}
	return r;
    }

    /**
     * With the streams nulled, later reads return the MSG_BYE packet and writes return -1.
     */
    public void close() {
	try {
	    socket.close();
	}
	catch (IOException ie) {
	    DebugLog.log(1, "close: "+ie);
	}
	socket = null;
	input  = null;
	output = null;
    }
}
