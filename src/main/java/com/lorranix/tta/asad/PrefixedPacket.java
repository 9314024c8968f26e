package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: width as a little-endian 32-bit int, then width bytes of body.
 */
public class PrefixedPacket extends TvPacket implements Parsable, Transferable2 {
     
    // WIDTH+BODY
    private int width;
    private TvPacket body = new TvPacket();
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getWidth() { return width; }
    public final void setWidth(int width) {
        this.width = width;
        // The body is left as is; width must match its length for the encoding to parse back.
        dirty = false;
    }
     
    public final TvPacket getBody() { return body; }
    public final void setBody(TvPacket body) {
        this.body = body;
        dirty = false;
         
        // All size caches must be flushed
        cachedSize = -1;
    }
     
    public PrefixedPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Only the width is checked here; the body's own isValid decides the rest.
        if (p.remaining() < 4)
            return false;
         
        width = p.readIntLe();
        // WIDTH gives the length of the body
        body = new TvPacket(p, getWidth());
        if (!body.isValid())
            return false;
         
        parsed = true;
        return isValid();
    }
     
    public PrefixedPacket() {  super(); }
     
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
         
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        // A body whose sizeInBytes is 10 gives 4 + 10 = 14.
        ret += 4; // WIDTH
         
        ret += getBody().sizeInBytes(); // BODY
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        // Once encoded, the buffer is copied whole rather than rebuilt from the fields.
        if (dirty) {
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getWidth());
         
        getBody().copyTo(dupe); // Appends packet
    }
}
