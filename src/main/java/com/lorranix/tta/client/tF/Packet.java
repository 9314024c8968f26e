/*
 * Holds one packet's type, flags, offset and payload, and reads little-endian values from the
 * payload by byte index. Constructors either keep the caller's array or copy its first bytes; the
 * shorter forms set flags to 0 and offset to 1.
 */
package com.lorranix.tta.client.tF;

/**
 * Class to represent an AIPC packet.
 *
 */
public class Packet {

    private byte type;
    private byte flags;
    private int offset;
    private byte[] data;

    static final int HEADER_SIZE = 8;
    static final int MAX_LENGTH = 0xFFFA;

    public Packet(byte type, byte flags, int offset, byte[] data) {
        this.type = type;
        this.flags = flags;
        this.offset = offset;
        this.data = data;
    }

    /**
     * Copies only the first len bytes, so later changes to the caller's array do not reach this
     * packet; a len beyond the array's length makes arraycopy throw.
     */
    public Packet(byte type, byte flags, int offset, byte[] data, int len) {
        this.type = type;
        this.flags = flags;
        this.offset = offset;
        this.data = new byte[len];
        System.arraycopy(data, 0, this.data, 0, len);
    }

    public Packet(byte type) {
        this(type, (byte)0, 1, null);
    }

    public Packet(byte type, byte datum) {
        this(type);
        data = new byte[1];
        data[0] = datum;
    }

    public Packet(byte type, byte[] data) {
        this(type);
        this.data = data;
    }

    public final byte getType() {
        return type;
    }

    public final byte getFlags(){
        return flags;
    }

    public final int getOffset() {
        return offset;
    }

    public final int readInt(int idx) {
        // The high half comes from idx+2 and the low half is masked to 16 bits, so bytes 01 00 02
        // 00 give 0x00020001.
        return readShort(idx+2)<<16 | (readShort(idx) & 0xFFFF);
    }

    public final int readShort(int idx) {
        // The high byte keeps its sign, so bytes 0xFF 0xFF give -1 rather than 65535.
        return (data[idx+1]<<8) | (data[idx]&0xFF);
    }

    public final int readSignedByte(int idx) {
        return data[idx];
    }

    public final int readUnsignedByte(int idx){
        return (data[idx]&0xFF);
    }

    public final byte[] getData() {
        return data;
    }

    public final int getDataLength() {
        return (data  != null) ? data.length : 0;
    }

    public final int getTotalLength() {
        return (getDataLength()+HEADER_SIZE);
    }

} /* end class Packet */
