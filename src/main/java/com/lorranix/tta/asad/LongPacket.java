package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: one little-endian 64-bit long, 8 bytes.
 */
public class LongPacket extends TvPacket implements Parsable, Transferable2 {
     
    // VALUE
    private long value;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final long getValue() { return value; }
    public final void setValue(long value) {
        this.value = value;
        // Clears dirty so the next asPacket re-encodes; the size stays 8.
        dirty = false;
    }
     
    public LongPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Fewer than 8 bytes fails and leaves value as it was.
        if (p.remaining() < 8)
            return false;
         
        value = p.readLongLe();
         
        parsed = true;
        return isValid();
    }
     
    public LongPacket() {  super(); }
     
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
         
        // Set after copyTo, which writes the value only while dirty is false.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += 8; // VALUE
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            // An encoded buffer is copied whole.
            super.copyTo(dupe);
            return;
        }
        dupe.writeLongLe(getValue());
         
    }
}
