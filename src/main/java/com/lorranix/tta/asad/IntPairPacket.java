package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout: handle then position, two little-endian 32-bit ints, 8 bytes.
 */
public class IntPairPacket extends TvPacket implements Parsable, Transferable2 {
     
    // HANDLE+POSITION
    private int handle;
    private int position;
     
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
     
    public final int getPosition() { return position; }
    public final void setPosition(int position) {
        this.position = position;
        // Clears dirty so the next asPacket re-encodes; the 8-byte size never changes.
        dirty = false;
    }
     
    public IntPairPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // Both ints are checked at once, so a short input changes neither field.
        if (p.remaining() < 8)
            return false;
         
        handle = p.readIntLe();
        position = p.readIntLe();
         
        parsed = true;
        return isValid();
    }
     
    public IntPairPacket() {  super(); }
     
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
        ret += 8; // HANDLE+POSITION
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            // An encoded buffer is copied whole instead of rebuilt.
            super.copyTo(dupe);
            return;
        }
        dupe.writeIntLe(getHandle());
        dupe.writeIntLe(getPosition());
         
    }
}
