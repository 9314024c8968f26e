package com.lorranix.q.packet;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.genstruct.PacketWriter;

import java.io.Serializable;

// A TvPacket contains data, and has a read position/remaining size.
public class TvPacket implements Parsable, Serializable, PacketSerializable {

    /**
     * For a packet with data, readPos + remaining equals data.length. Positions are never checked
     * against the array, so reading past its end throws ArrayIndexOutOfBoundsException.
     */
    private byte[] data;
    private int readPos;
    private int bitPos;
    private int remaining;

    private boolean valid = false;

    public final int remaining() {
        return (this.remaining);
    }

    public byte[] getData() {
        // This returns the internal array, not a copy. A null array is first replaced by an empty
        // one.
        return (this.dataOrEmpty());
    }
    private byte[] dataOrEmpty() {
        if (data == null) {
            data = new byte[0];
        }
        return data;
    }

    public final int getReadPos() {
        return readPos;
    }

    public final int getBitPos() {
        return (this.bitPos);
    }

    public final void setBitPos(int bitPos) {
        this.bitPos = bitPos;
    }

    public final void advance(int nBytes) {
        readPos += nBytes;
        remaining -= nBytes;
    }

    // go back to the start of the data
    public final void rewind() {
        // Consumed bytes count as remaining again, and readPos + remaining stays the same.
        remaining += readPos;
        readPos = 0;
        bitPos = 0;
    }

    public final void advanceBits(int nBits) {
        // For example, bitPos 5 plus 6 bits gives 11, so one byte is consumed and bitPos becomes
        // 3.
        bitPos += nBits;
        if (bitPos >= 8) {
            advance(bitPos / 8);
            bitPos = bitPos & 7;
        }
    }

    // go to the next byte boundary in our bit alignment
    public final void alignToByte() {
        // If not currently at the beginning of a byte...
        if (bitPos != 0) {
            // ... then advance past the current byte and
            // reset the bit alignment.
            this.readPos++;
            this.remaining--;
            this.bitPos = 0;
        }
    }

    // --------------------------------- parsing and duplication ---------------------------------

    public boolean parse(TvPacket packet) {
        // This always fails and marks this packet invalid.
        valid = false;
        return (valid);
    }

   /**
    * Return a new packet with the same contents as this one
    */
    public TvPacket duplicate() {
        if (data == null) {
            return new TvPacket();
        }
        // The new packet shares this byte array and starts at position 0 with the whole array
        // remaining, whatever this packet's read position is.
        return new TvPacket(data);
    }

    /**
     * Extract n bytes from rp as 'our' data
     * @param rp the packet data to extract from (it will get read)
     * @param n the number of bytes to extract
     */
    public TvPacket(TvPacket rp, int n) {
        // If rp has fewer than n bytes left, nothing is consumed, data stays null and the packet
        // is invalid. A negative n passes this test and then throws NegativeArraySizeException.
        if (rp.remaining >= n) {
            data = new byte[n];
            remaining = n;
            // Copy n bytes from the packet
            System.arraycopy(rp.getData(), rp.getReadPos(), data, 0, n);
            // Advance the read pointer so subsequent reads will work
            rp.advance(n);
            valid = true;
        }
    }

    /**
     * Extract n bytes from rp as 'our' data
     * @param rp the packet data to extract from (it will get read)
     * @param n the number of bytes to extract
     */
    public TvPacket(TvPacket rp, short n) {
        // n is taken as unsigned, so (short)-1 extracts 65535 bytes.
        this(rp, (n >= 0) ? (int)n : (((int)n) + 0x10000));
    }

    /**
     * Extract n bytes from rp as 'our' data
     * @param rp the packet data to extract from (it will get read)
     * @param n the number of bytes to extract
     */
    public TvPacket(TvPacket rp, byte n) {
        // n is taken as unsigned, so (byte)-128 extracts 128 bytes.
        this(rp, (n >= 0) ? (int)n : (((int)n) + 0x100));
    }

    /**
     * Extract all remaining bytes from rp as 'our' data
     * @param rp the packet data to extract from (it will get read)
     */
    public TvPacket(TvPacket rp) {
        this(rp, rp.remaining());
    }

    /**
     * Create a packet containing the given data.
     *

     * @param data <i>not null</i> all the data to go into the packet
     */
    public TvPacket(byte[] data) {
        // The array is not copied, so writes through this packet change the caller's array.
        this.data = data;
        this.remaining = data.length;
        valid = true;
    }

    /**
     * Create a packet that contains 'n' bytes of data from 'data'
     * If data exceeds n bytes then only part will be used
     * @param data <i>not null</i> where to copy the data from
     * @param n    how much data to copy
     */
    public TvPacket(byte[] data, int n) {
        if (data.length == n) {
            // Both lengths are the same, so we can be lazy
            this.data = data;
            // Here the caller's array is shared, as in TvPacket(byte[]); the shorter-length branch
            // copies instead.
            this.remaining = data.length;
            valid = true;
        } else if (data.length > n) {
            // We only carry 'n' bytes
            this.data = new byte[n];
            this.remaining = n;
            System.arraycopy(data, 0, this.data, 0, n);
            valid = true;
        } else {
            // The data is too short for 'n', so fail
            valid = false;
        }
    }

    /**
     * Create an empty packet without any data.
     */
    public TvPacket() {

    }

    // --------------------------------- Parsable interface ---------------------------------

    public boolean isValid() {
        return (this.valid);
    }

    /**
     * Answer the number of bytes that copyTo() will copy.
     * This is simply 'data.length'.
     */
    public int sizeInBytes() {
        // This counts the whole array, not just the remaining bytes.
        return (this.data != null) ? data.length : 0;
    }

    public TvPacket asPacket() {
        return this;
    }

    /**
     * Set the amount of data remaining in the packet to 'size' and resize
     * this packet's data appropriately (will lose data if the size changes).
     *
     * @param length the new size of the packet
     */
    public void resize(int length) {
        // If the packet is of a different length, or we have no data at all...
        if (this.data == null || length != this.data.length) {
            // An array of the same length is kept along with its contents. Any other length gets a
            // new zero-filled array.
            this.data = null;
            // ... then resize it
            this.data = new byte[length];
        }

        this.remaining = length;
        this.readPos = 0;
        this.bitPos = 0;
    }

    /**
     * Copy all of this packet's data into the target at its read position
     * and advance the target past it.
     */
    public void copyTo(TvPacket target) {
        // The target needs at least sizeInBytes() bytes from its read position. This packet's own
        // read position is ignored.
        System.arraycopy(dataOrEmpty(), 0, target.getData(), target.getReadPos(), sizeInBytes());
        target.advance(sizeInBytes());
    }


// --------------------------------- byte-wise i/o methods ---------------------------------

    // 'Le' a.k.a. 'Little-endian' is the normal ordering placing
    // the LSB first (little_end_first).  'Be' a.k.a. 'Big-endian'
    // places the MSB first (big_end_first).

    public final byte readBitsLe8(int nBits) {
        short value;

        // Bits are taken from the low end of each byte. For example, bitPos 6 with nBits 4 takes
        // bits 6-7 of the first byte and bits 0-1 of the next, then moves on one byte with bitPos
        // 2.
        if ((getBitPos() + nBits) > 8) {
            value = (short) (peekByte(0) | (peekByte(1) << 8));
        } else {
            value = (short) peekByte(0);
        }
        value = (short) ((value >>> getBitPos()) & ((1 << nBits) - 1));

        // Ending exactly on a byte boundary (bitPos + nBits == 8) also moves on one byte.
        if ((getBitPos() + nBits) > 7) {
            advance(1);
        }

        setBitPos((getBitPos() + nBits) & 7);

        return (byte) value;
    }

    public final short readBitsLe16(int nBits) {
        int value;

        // A third byte is read only when the field runs past the second one.
        if ((getBitPos() + nBits) > 16) {
            value = peekByte(0) | (peekByte(1) << 8) | (peekByte(2) << 16);
        } else {
            value = peekByte(0) | (peekByte(1) << 8);
        }
        value = (value >>> getBitPos()) & ((1 << nBits) - 1);

        if ((getBitPos() + nBits) > 15) {
            advance(2);
        } else {
            advance(1);
        }

        setBitPos((getBitPos() + nBits) & 7);

        return (short) (value & 0xffff);
    }

    public final byte readBitsBe8(int nBits) {
        short value;

        // Bits are taken from the high end of each byte. For example, bitPos 0 with nBits 3 yields
        // the top three bits, which is the byte >>> 5 masked to 7.
        if ((getBitPos() + nBits) > 8) {

            value = (short) (peekByte(1) | (peekByte(0) << 8));
            value = (short) ((value >>> (16 - getBitPos() - nBits)) & ((1 << nBits) - 1));
        } else {
            value = (short) peekByte(0);
            value = (short) ((value >>> (8 - getBitPos() - nBits)) & ((1 << nBits) - 1));

        }

        if ((getBitPos() + nBits) > 7) {
            advance(1);
        }

        setBitPos((getBitPos() + nBits) & 7);

        return (byte) value;
    }

    public final short readBitsBe16(int nBits) {
        short value;

        if ((getBitPos() + nBits) > 16) {
            value = (short) (((peekByte(2) | (peekByte(1) << 8) | (peekByte(0) << 16)) >>> (24 - getBitPos() - nBits)) & ((1 << nBits) - 1));
        } else {
            value = (short) (((peekByte(1) | (peekByte(0) << 8)) >>> (16 - getBitPos() - nBits)) & ((1 << nBits) - 1));
        }

        if ((getBitPos() + nBits) > 15) {
            advance(2);
        } else {
            advance(1);
        }

        setBitPos((getBitPos() + nBits) & 7);

        return (short) value;
    }

    public final void writeBitsLe8(int value, int nBits) {
        // Only the bits under the mask change, and the rest of each byte is kept. For example,
        // bitPos 6 with nBits 4 gives mask 0x3c0, covering bits 6-7 of this byte, then mask 0x3
        // for the next byte.
        short mask = (short) (((1 << nBits) - 1) << getBitPos());

        value = value << getBitPos();

        dataOrEmpty()[getReadPos()] = (byte) ((peekByte(0) & ~mask) | (value & mask));
        mask = (short) (mask >>> 8);
        value = value >>> 8;
        if ((getBitPos() + nBits) > 7) {
            advance(1);
        }
        if ((getBitPos() + nBits) > 8) {
            dataOrEmpty()[getReadPos()] = (byte) ((peekByte(0) & ~mask) | (value & mask));
        }
        setBitPos((getBitPos() + nBits) & 7);
    }

    public final void writeBitsLe16(int value, int nBits) {
        int mask = ((1 << nBits) - 1) << getBitPos();

        value = value << getBitPos();

        dataOrEmpty()[getReadPos()] =
            (byte) ((peekByte(0) & ~mask) | (value & mask));
        short highMask = (short) (mask >>> 8);
        value = value >>> 8;
        advance(1);
        dataOrEmpty()[getReadPos()] =
            (byte) ((peekByte(0) & ~highMask) | (value & highMask));
        highMask = (short) (highMask >>> 8);
        value = value >>> 8;
        if ((getBitPos() + nBits) > 15) {
            advance(1);
        }
        if ((getBitPos() + nBits) > 16) {
            dataOrEmpty()[getReadPos()] =
                (byte) ((peekByte(0) & ~highMask) | (value & highMask));
        }
        setBitPos((getBitPos() + nBits) & 7);
    }

    public final void writeBitsBe8(int value, int nBits) {
        short mask =
            (short) (((1 << nBits) - 1) << (16 - getBitPos() - nBits));

        value = value << (16 - getBitPos() - nBits);

        dataOrEmpty()[getReadPos()] =
            (byte) ((peekByte(0) & ~(mask >>> 8)) | ((value & mask) >>> 8));
        if ((getBitPos() + nBits) > 7) {
            advance(1);
        }
        if ((getBitPos() + nBits) > 8) {
            dataOrEmpty()[getReadPos()] =
                (byte) ((peekByte(0) & ~mask) | ((value & mask) & 0xff));
        }
        setBitPos((getBitPos() + nBits) & 7);
    }

    public final void writeBitsBe16(int value, int nBits) {
        int mask = ((1 << nBits) - 1) << (24 - getBitPos() - nBits);
        value = value << (24 - getBitPos() - nBits);

        dataOrEmpty()[getReadPos()] =
            (byte) ((peekByte(0) & ~(mask >>> 16)) | ((value & mask) >>> 16));
        advance(1);
        dataOrEmpty()[getReadPos()] =
            (byte) ((peekByte(0) & ~(mask >>> 8)) | (((value & mask) >>> 8) & 0xff));
        if ((getBitPos() + nBits) > 15) {
            advance(1);
        }
        if ((getBitPos() + nBits) > 16) {
            dataOrEmpty()[getReadPos()] =
                (byte) ((peekByte(0) & ~mask) | ((value & mask) & 0xff));
        }
        setBitPos((getBitPos() + nBits) & 7);
    }

    // write a byte and move past it
    public final void writeByte(byte b) {
        // The array is never grown, so writing past its end throws ArrayIndexOutOfBoundsException.
        this.data[readPos++] = b;
        remaining--;
    }

    // Append a byte to the packet
    public final void appendByte(byte b) {
        // This has the same effect as writeByte(), and the packet must already have room.
        this.data[readPos++] = b;
        remaining--;
    }

    public final void writeShortLe(short s) {
        data[readPos++] = (byte)(s);
        data[readPos++] = (byte)(s >>> 8);
        remaining -= 2;
    }

    public final void writeShortBe(short s) {
        data[readPos++] = (byte)(s >>> 8);
        data[readPos++] = (byte)(s);
        remaining -= 2;
    }

    public final void writeIntLe(int i) {
        data[readPos++] = (byte)(i);
        data[readPos++] = (byte)(i >>> 8);
        data[readPos++] = (byte)(i >>> 16);
        data[readPos++] = (byte)(i >>> 24);
        remaining -= 4;
    }

    public final void writeIntBe(int i) {
        data[readPos++] = (byte)(i >>> 24);
        data[readPos++] = (byte)(i >>> 16);
        data[readPos++] = (byte)(i >>> 8);
        data[readPos++] = (byte)(i);
        remaining -= 4;
    }

    public final void writeLongLe(long l) {
        // The low word is written first, so 0x1122334455667788L becomes the bytes 88 77 66 55 44
        // 33 22 11.
        writeIntLe((int)l);
        writeIntLe((int)(l >>> 32));
    }

    public final void writeLongBe(long l) {
        writeIntBe((int)(l >>> 32));
        writeIntBe((int)(l));
    }

    /**
     * This reads without moving. The byte is returned unsigned, so 0xff gives 255 rather than -1.
     */
    public final short peekByte(int offset) {
        // Bytes are signed, so we need to do some clever processing
        // to convert them to unsigned
        return (short)((int)data[(readPos + offset)] & 0xff);
    }

    // mark byte read
    public final byte readByte() {
        byte b = data[readPos];
        readPos++;
        remaining--;
        return (b);
    }

    // reads a byte and marks it read, like readByte()
    public final byte readByteAgain() {
        byte b = data[readPos];
        readPos++;
        remaining--;
        return (b);
    }

    public final short readShortLe() {
        short ret = (short)(((int)(data[readPos] & 0xff)) |
            (((int)(data[(readPos+1)] & 0xff)) << 8));
        readPos += 2;
        remaining -= 2;
        return (ret);
    }

    public final short readShortBe() {
        // For example, the bytes 12 34 give 0x1234.
        short ret = (short)(((int)(data[(readPos+1)] & 0xff)) |
            (((int)(data[readPos] & 0xff)) << 8));
        readPos += 2;
        remaining -= 2;
        return (ret);
    }

    public final int readIntLe() {
        int ret = (int)(data[readPos] & 0xff) |
            (((int)(data[(readPos+1)] & 0xff)) << 8) |
            (((int)(data[(readPos+2)] & 0xff)) << 16) |
            (((int)(data[(readPos+3)] & 0xff)) << 24);
        readPos += 4;
        remaining -= 4;
        return (ret);
    }

    public final int readIntBe() {
        int ret = (int)(data[(readPos+3)] & 0xff) |
            (((int)(data[(readPos+2)] & 0xff)) << 8) |
            (((int)(data[(readPos+1)] & 0xff)) << 16) |
            (((int)(data[readPos] & 0xff)) << 24);
        readPos += 4;
        remaining -= 4;
        return (ret);
    }

    public final long readLongLe() {
        // Java evaluates the left operand first, so the first int read is the low word. It is
        // masked so that its sign bit does not fill the high 32 bits.
        return ((long)(long)readIntLe() & 0xffffffffL) |
            ((long)(long)readIntLe() << 32);
    }

    // high word first, each word read big-endian (as writeLongBe writes it)
    public final long readLongBe() {
        // The left readIntBe() runs first and supplies the high word. Only the low word needs
        // masking against sign extension.
        return (((long)readIntBe()) << 32) |
            ((long)(long)readIntBe() & 0xffffffffL);
    }

    public void writeTo(PacketWriter pw) {
        writeFields(pw);
    }

    /* writes the data as hex dump lines of up to 16 bytes each */
    public void writeFields(PacketWriter pw) {
        // A packet with no data writes nothing.
        if (data == null) {
            return;
        }

        int total = data.length;

        // Offsets are formatted with width 8 once the data exceeds 0xffff bytes, otherwise with
        // width 4.
        int l = total>0xffff ? 8 : 4;
        int size = 16;

        for (int i=0; i < total; i+=size) {
            int len = total-i;
            if (len > size) {
                len = size;
            }
            // The first argument is the line's size in bits. For example, 40 bytes give lines of
            // 16, 16 and 8 bytes, which is 128, 128 and 64 bits.
            pw.field(len*8, "TvPacket", StringUtils.hexDumpNumber(i, l), StringUtils.hexDumpLine(data, i, total, 0));
        }
    }

    public String getTypeName() {
        return ("TvPacket");
    }

    public static short unsignedByte(byte b) {
        short ubyte;
        if (b >= 0) {
            ubyte = (short)b;
        } else {
            // For example, -1 becomes 255.
            ubyte = (short)(0x100 + (short)b);
        }
        return ubyte;
    }

    public static int unsignedShort(short s) {
        int ushort;
        if (s >= 0) {
            ushort = (int)s;
        } else {
            // For example, -1 becomes 65535.
            ushort = (0x10000 + (int)s);
        }
        return ushort;
    }

    public static long unsignedInt(int i) {
        long uint;
        if (i >= 0) {
            uint = (long)i;
        } else {
            // For example, -1 becomes 4294967295.
            uint = (0x100000000L + (long)i);
        }
        return uint;
    }

    public static long unsignedLong(long l) {
        long ulong;
        if (l >= 0) {
            ulong = (long)l;
        } else {
            // A negative long has no unsigned value that fits in a long, so it is rejected.
            throw new IllegalArgumentException("63-bit limit on unsinged longs.");
        }
        return ulong;
    }

}
