package com.lorranix.q.packet;

import com.jalnotor.cid.genstruct.PacketWriter;

/**
 * Adds a write that is also given an array of index names.
 */
public interface NamedPacketSerializable
        extends PacketSerializable {

    /**
     * All objects that may be converted to text will be serializable into
     * a PacketWriter.
     */
    public void writeWithNames(PacketWriter pw,
                               String[] indexNames);
}
