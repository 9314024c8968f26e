package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Wire layout: width then height, each a little-endian 32-bit int, 8 bytes in all.
 */
public class SizePacket extends TvPacket implements Parsable, Transferable2 {
     
    // WIDTH+HEIGHT
    private int width;
    private int height;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getWidth() { return width; }
    public final void setWidth(int width) {
        this.width = width;
        // Clearing dirty makes the next asPacket re-encode; the size cache stays, as the layout is
        // fixed.
        dirty = false;
    }
     
    public final int getHeight() { return height; }
    public final void setHeight(int height) {
        this.height = height;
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
         
        width = p.readIntLe();
        height = p.readIntLe();
         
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
        ret += 8; // WIDTH+HEIGHT
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getWidth());
        dupe.writeIntLe(getHeight());
         
    }
}
