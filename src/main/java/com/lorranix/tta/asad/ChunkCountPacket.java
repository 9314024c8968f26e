package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: a StringValue struct, then handle as a little-endian 32-bit int.
 */
public class ChunkCountPacket extends TvPacket implements Parsable, Transferable2 {
     
    // CHUNK+COUNT
    private StringValue chunk = new StringValue();
    private int handle;
     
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
     
    public final int getHandle() { return handle; }
    public final void setHandle(int handle) {
        this.handle = handle;
        // Count is fixed-size, so the size cache is kept.
        dirty = false;
    }
     
    public ChunkCountPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        chunk = new StringValue(p);
        if (!chunk.isValid())
            return false;
        // Checked only after the struct, whose length varies; a short tail fails with the new
        // chunk already kept.
        if (p.remaining() < 4)
            return false;
         
        handle = p.readIntLe();
         
        parsed = true;
        return isValid();
    }
     
    public ChunkCountPacket() { super(); }
     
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
        // Returns early once encoded or during an encode.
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
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += getChunk().sizeInBytes(); // CHUNK
         
        // A chunk whose sizeInBytes is 6 gives 6 + 4 = 10.
        ret += 4; // COUNT
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
         
        getChunk().copyTo(dupe); // Appends struct
         
        dupe.writeIntLe(getHandle());
         
    }
}
