package com.lorranix.tta.client.tF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reads and writes the AIPC packets of a device channel on its socket. Each packet has an
 * 8-byte header: u8 type, u8 flags, u16 data length and u32 offset, all little-endian, then the
 * data. run() hands every packet read to the CdeConnection until the socket ends; the
 * connection then goes to the error state.
 */
class ServerConnection implements Runnable {
    private Socket socket;
    private CdeConnection owner;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean closed;

    ServerConnection(Socket socket, CdeConnection owner) {
        this.socket = socket;
        this.owner = owner;
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            DebugLog.log(DebugLog.LEVEL_CRITICAL, "AIPC streams: " + e);
            closed = true;
        }
    }

    /**
     * Writes one packet; returns the bytes written, header included, or 0 when the connection
     * is closed or the write fails.
     */
    synchronized int write(Packet packet) {
        if (closed) {
            return 0;
        }
        int len = packet.getDataLength();
        int offset = packet.getOffset();
        byte[] header = new byte[Packet.HEADER_SIZE];
        header[0] = packet.getType();
        header[1] = packet.getFlags();
        header[2] = (byte) len;
        header[3] = (byte) (len >> 8);
        header[4] = (byte) offset;
        header[5] = (byte) (offset >> 8);
        header[6] = (byte) (offset >> 16);
        header[7] = (byte) (offset >> 24);
        try {
            out.write(header);
            if (len > 0) {
                out.write(packet.getData(), 0, len);
            }
            out.flush();
        } catch (IOException e) {
            DebugLog.log(DebugLog.LEVEL_ERROR, "AIPC write: " + e);
            return 0;
        }
        return len + Packet.HEADER_SIZE;
    }

    /**
     * Reads one packet, or returns null at the end of the stream.
     */
    Packet read() throws IOException {
        byte[] header = new byte[Packet.HEADER_SIZE];
        try {
            in.readFully(header);
        } catch (java.io.EOFException e) {
            return null;
        }
        int len = (header[2] & 0xff) | ((header[3] & 0xff) << 8);
        int offset = (header[4] & 0xff) | ((header[5] & 0xff) << 8)
            | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 24);
        byte[] data = null;
        if (len > 0) {
            data = new byte[len];
            in.readFully(data);
        }
        return new Packet(header[0], header[1], offset, data);
    }

    public void run() {
        try {
            Packet packet;
            while (!closed && (packet = read()) != null) {
                owner.onPacket(packet);
            }
        } catch (IOException e) {
            DebugLog.log(DebugLog.LEVEL_INFO, "AIPC read: " + e);
        }
        if (!closed) {
            closed = true;
            owner.setState(CdeCallback.STATE_ERROR);
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
