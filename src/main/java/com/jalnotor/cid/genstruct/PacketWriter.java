package com.jalnotor.cid.genstruct;

import com.lorranix.q.packet.PacketSerializable;

/**
 * Receives the fields of a packet structure as text, one call per field
 * (PacketSerializable.writeFields / writeTo).
 */
public interface PacketWriter {

    /**
     * A plain field of the given size in bits, with its type name, field name and value text.
     */
    public void field(int bits, String type, String name, String value);

    /**
     * A field that is itself a structure; it writes its own fields.
     */
    public void userfield(String type, String name, PacketSerializable value);

    /**
     * Bits of the packet that are passed over without a field.
     */
    public void skip(int bits);
}
