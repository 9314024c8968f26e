package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: a single StringValue struct; its size depends on its content.
 */
public class ChunkPacket extends TvPacket implements Parsable, Transferable2 {
     
    // CHUNK
    private StringValue chunk = new StringValue();
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final StringValue getChunk() { return chunk; }
    public final void setChunk(StringValue chunk) {
        this.chunk = chunk;
        dirty = false;
         
        // All size caches must be flushed
        cachedSize = -1;
    }
     
    public ChunkPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // The StringValue validates its own bytes; no length check is made here.
        chunk = new StringValue(p);
        if (!chunk.isValid())
            return false;
         
        parsed = true;
        return isValid();
    }
     
    public ChunkPacket() { super(); }
     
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
        // Returns early once encoded or during an encode, so copyTo(this) is not re-entered.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set after copyTo, which writes the struct only while dirty is false.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        // Cached until parse or setChunk replaces the struct.
        ret += getChunk().sizeInBytes(); // CHUNK
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
         
        getChunk().copyTo(dupe); // Appends struct
    }
}
