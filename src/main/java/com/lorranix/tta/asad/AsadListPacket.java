package com.lorranix.tta.asad;

import com.lorranix.q.packet.StructList;
import com.lorranix.q.packet.TvPacket;

/**
 * AsadListPacket delegates to
 * {@link com.lorranix.q.packet.StructList}, but returns
 * "AsadList" for all calls to {@link #getTypeName}.
 */
public class AsadListPacket extends StructList {

    /**
     * Constructs an empty AsadListPacket.
     * @param source the source object passed to {@link StructList}.
     */
    public AsadListPacket(Object source) {
        // All parsing and storage is done by StructList; no fields are added here.
        super(source);
    }
    
    /**
     * Constructs an AsadListPacket from the given packet.
     * @param source the source object passed to {@link StructList}.
     * @param parsed the packet to read from.
     * @param format the format value passed to {@link StructList}.
     */
    public AsadListPacket(Object source,
			  TvPacket parsed,
			  int format) { 
        super(source, parsed, format);
    }

    /**
     * Returns "AsadList" for this packet structure.
     * @return "AsadList" for this packet structure.
     */
    public String getTypeName() {
        // Fixed for every instance, whatever source or format it was built from.
        return "AsadList";
    }

}
