package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvStructList;

/**
 * Layout: endOfDirectory, count, then count entries of the payload list; ints are little-endian.
 */
public class NestedPacket2 extends TvPacket implements Parsable, Transferable2 {
     
    // END_OF_DIRECTORY+COUNT+PAYLOAD
    private int endOfDirectory;
    private int count;
    private TvStructList payload = new TvStructList(HeaderPacket.class);
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getEndOfDirectory() { return endOfDirectory; }
    public final void setEndOfDirectory(int endOfDirectory) {
        this.endOfDirectory = endOfDirectory;
        dirty = false;
    }
     
    public final int getCount() { return count; }
    public final void setCount(int count) {
        this.count = count;
        // The payload list is not resized here; count must equal its entry count or a later parse
        // reads the wrong number of entries.
        dirty = false;
    }
     
    public final TvStructList getPayload() { return payload; }
    public final void setPayload(TvStructList payload) {
        this.payload = payload;
        dirty = false;
         
        // All size caches must be flushed
        cachedSize = -1;
    }
     
    public NestedPacket2 (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Only the 8-byte head is checked here; the list checks its own bytes.
        if (p.remaining() < 8)
            return false;
         
        endOfDirectory = p.readIntLe();
        count = p.readIntLe();
        // COUNT gives the number of entries in the payload list
        payload = new TvStructList(new HeaderPacket(), p, getCount());
        // On failure endOfDirectory and count keep the values just read, but isValid stays false.
        if (!payload.isValid())
            return false;
         
        parsed = true;
        return isValid();
    }
     
    public NestedPacket2() {  super(); }
     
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
        // Returns the buffer unchanged once encoded or while an encode is underway.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set after copyTo so that copyTo writes the fields instead of copying the buffer onto
        // itself.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += 8; // END_OF_DIRECTORY+COUNT
         
        ret += getPayload().sizeInBytes(); // PAYLOAD
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getEndOfDirectory());
        dupe.writeIntLe(getCount());
         
        getPayload().copyTo(dupe); // Appends list
    }
}
