package com.lorranix.tta.client.raster;

/**
 * Little-endian byte helpers shared by the packet readers, the stores and their codecs.
 */
class ByteOps {
    /**
     * Unsigned 16-bit value at offset, low byte first: 0x34,0x12 gives 0x1234.
     */
    public static final int readUShortLE(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Joins a low and a high byte: (0x34, 0x12) gives 0x1234.
     */
    public static final int packUShortLE(int low, int high) {
        return (low & 0xff) | ((high & 0xff) << 8);
    }

    public static final int toUnsigned(byte value) {
        return value & 0xff;
    }
}
