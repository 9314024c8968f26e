/*
 * Extends StructList only to report a different type name. All three constructors pass their
 * arguments straight to the parent, so parsing, storage and output work exactly as in StructList.
 */
package com.lorranix.q.packet;

//
// A StructList that reports "TvStructList" as its type name.
//
public class TvStructList extends StructList {
    public TvStructList(Object elementClass) {
        super(elementClass);
    }

    public TvStructList(Object elementClass, TvPacket packet) {
        super(elementClass, packet);
    }

    public TvStructList(Object elementClass, TvPacket packet, int n) {
        super(elementClass, packet, n);
    }

    public String getTypeName() {
        return ("TvStructList");
    }

}
