package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: one little-endian 32-bit int, 4 bytes.
 */
public class IntPacket2 extends TvPacket implements Parsable, Transferable2 {
     
    // HANDLE
    private int handle;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getHandle() { return handle; }
    public final void setHandle(int handle) {
        this.handle = handle;
        // Forces the next asPacket to re-encode; the size stays 4.
        dirty = false;
    }
     
    public IntPacket2 (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Fewer than 4 bytes fails without reading anything.
        if (p.remaining() < 4)
            return false;
         
        handle = p.readIntLe();
         
        parsed = true;
        return isValid();
    }
     
    public IntPacket2() {  super(); }
     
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
        // Returns the buffer as is once encoded or while an encode runs.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set after copyTo, which writes the field only while dirty is false.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += 4; // HANDLE
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            // An encoded buffer is copied whole.
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getHandle());
         
    }
}
