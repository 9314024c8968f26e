package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: two StringValue structs back to back, with no length check of its own.
 */
public class ChunkPairPacket extends TvPacket implements Parsable, Transferable2 {
     
    // FIRST+SECOND
    private StringValue first = new StringValue();
    private StringValue second = new StringValue();
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final StringValue getFirst() { return first; }
    public final void setFirst(StringValue first) {
        this.first = first;
        dirty = false;
         
        // All size caches must be flushed
        cachedSize = -1;
    }
     
    public final StringValue getSecond() { return second; }
    public final void setSecond(StringValue second) {
        this.second = second;
        dirty = false;
         
        // All size caches must be flushed
        cachedSize = -1;
    }
     
    public ChunkPairPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Each StringValue validates its own bytes; the second starts where the first ended.
        first = new StringValue(p);
        if (!first.isValid())
            return false;
        second = new StringValue(p);
        if (!second.isValid())
            return false;
         
        parsed = true;
        return isValid();
    }
     
    public ChunkPairPacket() { super(); }
     
    public final TvPacket duplicate () {
        return new TvPacket(getData());
    }
     
    private boolean dirty = false;
    private boolean updating = false;
     
    public final byte[] getData() {
        asPacket();
        return super.getData();
    }
     
    public final synchronized TvPacket asPacket() {
        // dirty means the buffer holds the encoding; updating blocks a nested encode.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set after copyTo, which writes the fields only while dirty is false.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    /**
     * Variable size, so setFirst, setSecond and parse clear the cache.
     */
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += getFirst().sizeInBytes(); // FIRST
         
        ret += getSecond().sizeInBytes(); // SECOND
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
         
        // Order must match parse: first, then second.
        getFirst().copyTo(dupe); // Appends struct
         
        getSecond().copyTo(dupe); // Appends struct
    }
}
