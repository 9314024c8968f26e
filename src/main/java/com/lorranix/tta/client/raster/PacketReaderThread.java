/*
 * Background reader that takes framed packets off a socket and stages them in an OutByteStream for
 * a consumer that calls readPacket. Each frame starts with a 3-byte header holding a type byte and
 * a length. Type 43 frames are skipped and answered with a zero credit, type 128 frames are
 * inflated into the buffer, and all others are copied with their header. The loop runs until an
 * I/O error or restart() clears running, then marks the buffer unwritable.
 */
package com.lorranix.tta.client.raster;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

class PacketReaderThread extends Thread {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * volatile so the reading loop sees a change made by another thread.
     */
    private volatile boolean running;
    private boolean started = false;

    private PacketListener listener;
    private long bytesSent;
    private long bytesReceived;

    private Socket socket;
    private BitInputStream input;
    private OutByteStream buffer;
    private ZlibDecoder decoder;

    private byte[] header;
    private byte[] payload;

    public PacketReaderThread(Socket socket, PacketListener listener) throws IOException {
        this.running = false;
        this.listener = listener;
        this.bytesSent = 0;
        this.bytesReceived = 0;
        this.header = new byte[3];
        this.payload = new byte[1024];
        this.socket = socket;
        this.input = new BitInputStream(new BufferedInputStream(this.socket.getInputStream(), 4096));
        this.decoder = null;
        this.buffer = new OutByteStream(BUFFER_SIZE, this.listener);
        setName("PacketHandler");
    }

    protected void finalize() {
        this.decoder = null;
        this.input = null;
        this.socket = null;
        this.header = null;
    }

    public void start() {
        if ( this.decoder == null ) {
            this.decoder = new ZlibDecoder(this.input);
        }
        this.started = true;
        this.running = true;
        this.buffer.setWritable(true);
        super.start();
    }

    /**
     * Clears running; if the thread was never started it is started now, so run() skips the loop
     * and only marks the buffer unwritable.
     */
    public final void restart() {
        this.running = false;
        if ( !this.started ) {
            this.started = true;
            super.start();
        }
    }

    /**
     * Pulls one staged packet back out: 3 header bytes into headerBuf, then the payload into
     * messageBuf, which must hold the whole payload. Returns the total size, or -1 with
     * headerBuf[0] set to 0xFF when a read yields nothing.
     */
    public final int readPacket(byte[] headerBuf, int headerLen, byte[] messageBuf, int messageLen) {
        int result = 0;
        if ( this.buffer.read(headerBuf, 0, 3) <= 0 ) {
            headerBuf[0] = (byte) -1;
            return -1;
        }
        int payloadLength = ByteOps.readUShortLE(headerBuf, 1);
        // A length of 16 reads 16 payload bytes and returns 19; a length of 0 skips the payload
        // read and returns 3.
        if ( payloadLength > 0 ) {
            if ( this.buffer.read(messageBuf, 0, payloadLength) <= 0 ) {
                headerBuf[0] = (byte) -1;
                return -1;
            }
        }
        result = payloadLength + 3;
        return result;
    }

    public void run() {
        byte[] shortBuf = new byte[2];

        while ( this.running ) {
            try {
                switch ( readType() ) {
                case 43: {
                    int len = ByteOps.readUShortLE(this.header, 1);
                    // For example a length of 2500 is consumed as 1024, 1024 and 452 bytes.
                    while ( len > 0 ) {
                        int chunk = Math.min(len, this.payload.length);
                        this.input.readBytes(this.payload, 0, chunk);
                        len -= chunk;
                    }
                    this.listener.sendCredit(0L);
                    break;
                }
                case 128: {
                    // compressed packet: 2-byte uncompressed length followed by the compressed data
                    int compressedLength = ByteOps.readUShortLE(this.header, 1);
                    this.input.readBytes(shortBuf, 0, 2);
                    int uncompressedLength = ByteOps.readUShortLE(shortBuf, 0);
                    // The two length bytes just read count toward the frame length, so a 300-byte
                    // frame leaves 298 bytes for the decoder; buffer space for the inflated result
                    // is reserved first and released after.
                    this.buffer.reserve(uncompressedLength);
                    this.decoder.decode(this.buffer, compressedLength - 2);
                    this.buffer.release();
                    break;
                }
                default: {
                    int payloadLength = ByteOps.readUShortLE(this.header, 1);
                    // The header is stored ahead of the payload so readPacket can split them
                    // again; a length of 16 reserves 19 bytes.
                    payloadLength += 3;
                    this.buffer.reserve(payloadLength);
                    this.buffer.write(3, 0, this.header);
                    this.buffer.drainTo(payloadLength - 3, this.input);
                    this.buffer.release();
                    break;
                }
                } // end switch
            } catch (IOException e) {
                // Any read or decode failure ends the loop; nothing is retried.
                this.running = false;
            }
        } // end while

        this.buffer.setWritable(false);
    }

    /**
     * Read the type (and length) of the next packet
     *
     * @return the message type
     */
    private final int readType() throws IOException {
        this.input.readBytes(this.header, 0, 3);
        return this.header[0] & 0xff;
    }
}
