package com.lorranix.q.packet;

/**
 * StructList casts each of its elements to this type to sum their sizes and copy them.
 */
public interface Transferable2 {
    /**
     * Copy this object's most basic datatype into the given packet.
     */
    public void copyTo(TvPacket packet);

    /**
     * Return the number of 'bytes' that copyTo() will copy into
     * the packet.
     */
    public int sizeInBytes();
}
