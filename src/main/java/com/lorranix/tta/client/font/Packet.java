/*
 * Holds one message as a type byte plus a body array and length, and reads little-endian values
 * from that body.
 */
package com.lorranix.tta.client.font;

public class Packet {
    // Attributes
    private byte type;
    private int length;
    private byte[] data;

    protected Packet(byte type, byte[] data) {
        this.type = type;
        this.data = data;
        length = data != null ? data.length : 0;
    }

    protected Packet(byte type) {
        this(type, null);
    }

    protected Packet() {
        this((byte) 0, null);
    }

    /**
     * The length may be smaller than the array, because readers pass a reused buffer that is
     * larger than the body.
     */
    protected final void set(byte type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }

    protected final byte getType() {
        return type;
    }

    protected final int getInt(int offset) {
        return (getShort(offset + 2) << 16) | (getShort(offset) & 0xffff);
    }

    protected final int getShort(int offset) {
        // The high byte is not masked, so the result is signed: bytes 0xFF, 0xFF give -1.
        return (data[offset + 1] << 8) | (data[offset] & 0xff);
    }

    protected final int getSignedByte(int offset) {
        return data[offset];
    }

    protected final int getUnsignedByte(int offset) {
        return data[offset] & 0xff;
    }

    protected final byte[] getData() {
        return data;
    }

    protected final int getLength() {
        return length;
    }

    protected final int getTotalLength() {
        // Adds the type byte and the two length bytes that come before the body on the wire.
        return getLength() + 3;
    }
}
