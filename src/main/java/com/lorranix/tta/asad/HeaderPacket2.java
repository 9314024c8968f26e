package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: width int, timestamp long, sequence int, all little-endian; 4 + 8 + 4 = 16 bytes.
 */
public class HeaderPacket2 extends TvPacket implements Parsable, Transferable2 {
     
    // WIDTH+TIMESTAMP+SEQUENCE_NUM
    private int width;
    private long timestamp;
    private int sequence;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getWidth() { return width; }
    public final void setWidth(int width) {
        this.width = width;
        dirty = false;
    }
     
    public final long getTimestamp() { return timestamp; }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // Fixed-size fields, so only dirty is cleared, not the size cache.
        dirty = false;
    }
     
    public final int getSequence() { return sequence; }
    public final void setSequence(int sequence) {
        this.sequence = sequence;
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
         
        width = p.readIntLe();
        // Read order must match the write order in copyTo.
        timestamp = p.readLongLe();
        sequence = p.readIntLe();
         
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
        ret += 16; // WIDTH+TIMESTAMP+SEQUENCE_NUM
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getWidth());
        dupe.writeLongLe(getTimestamp());
        dupe.writeIntLe(getSequence());
         
    }
}
