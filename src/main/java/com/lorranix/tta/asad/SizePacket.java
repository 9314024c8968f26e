package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Wire layout: handle then maxEntries, each a little-endian 32-bit int, 8 bytes in all.
 */
public class SizePacket extends TvPacket implements Parsable, Transferable2 {
     
    // HANDLE+MAX_ENTRIES
    private int handle;
    private int maxEntries;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getHandle() { return handle; }
    public final void setHandle(int handle) {
        this.handle = handle;
        // Clearing dirty makes the next asPacket re-encode; the size cache stays, as the layout is
        // fixed.
        dirty = false;
    }
     
    public final int getMaxEntries() { return maxEntries; }
    public final void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        dirty = false;
    }
     
    public SizePacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        // State is reset first, so a short input leaves isValid false.
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        if (p.remaining() < 8)
            return false;
         
        handle = p.readIntLe();
        maxEntries = p.readIntLe();
         
        parsed = true;
        return isValid();
    }
     
    public SizePacket() { super(); }
     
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
        // While dirty is set the buffer already holds the encoding; updating returns early from a
        // nested call during encoding.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set only after copyTo, because copyTo writes the fields only while dirty is false.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += 8; // HANDLE+MAX_ENTRIES
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getHandle());
        dupe.writeIntLe(getMaxEntries());
         
    }
}
