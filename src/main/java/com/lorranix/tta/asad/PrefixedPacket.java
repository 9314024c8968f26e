package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: length as a little-endian 32-bit int, then length bytes of body.
 */
public class PrefixedPacket extends TvPacket implements Parsable, Transferable2 {
     
    // LENGTH+BODY
    private int length;
    private TvPacket body = new TvPacket();
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final int getLength() { return length; }
    public final void setLength(int length) {
        this.length = length;
        // The body is left as is; length must match the body's length for the encoding to parse back.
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
         
        // Only the length is checked here; the body's own isValid decides the rest.
        if (p.remaining() < 4)
            return false;
         
        length = p.readIntLe();
        // LENGTH gives the length of the body
        body = new TvPacket(p, getLength());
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
        ret += 4; // LENGTH
         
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
        dupe.writeIntLe(getLength());
         
        getBody().copyTo(dupe); // Appends packet
    }
}
