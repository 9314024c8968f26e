package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: handle int, offset long, whence int, all little-endian; 4 + 8 + 4 = 16 bytes.
 */
public class HeaderPacket2 extends TvPacket implements Parsable, Transferable2 {
     
    // HANDLE+OFFSET+WHENCE
    private int handle;
    private long offset;
    private int whence;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getHandle() { return handle; }
    public final void setHandle(int handle) {
        this.handle = handle;
        dirty = false;
    }
     
    public final long getOffset() { return offset; }
    public final void setOffset(long offset) {
        this.offset = offset;
        // Fixed-size fields, so only dirty is cleared, not the size cache.
        dirty = false;
    }
     
    public final int getWhence() { return whence; }
    public final void setWhence(int whence) {
        this.whence = whence;
        dirty = false;
    }
     
    public HeaderPacket2 (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // All 16 bytes are checked before any is read, so a short input changes no field.
        if (p.remaining() < 16)
            return false;
         
        handle = p.readIntLe();
        // Read order must match the write order in copyTo.
        offset = p.readLongLe();
        whence = p.readIntLe();
         
        parsed = true;
        return isValid();
    }
     
    public HeaderPacket2() { super(); }
     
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
        // Returns the buffer unchanged once encoded or while an encode runs.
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
        ret += 16; // HANDLE+OFFSET+WHENCE
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getHandle());
        dupe.writeLongLe(getOffset());
        dupe.writeIntLe(getWhence());
         
    }
}
