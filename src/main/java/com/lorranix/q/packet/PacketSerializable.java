package com.lorranix.q.packet;

import com.jalnotor.cid.genstruct.PacketWriter;

/**
 * This extends Parsable, so every serializable object also reports whether it parsed.
 */
public interface PacketSerializable extends Parsable {
    /**
     * All objects that may be converted to text will be serializable into
     * a PacketWriter.
     */
    public void writeFields(PacketWriter pw);
    public void writeTo(PacketWriter pw);
    public String getTypeName();
}
