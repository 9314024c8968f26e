package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout, all little-endian: timestamp long, four ints (flags, sequence, port, channel), then
 * offset, length and checksum longs; 8 + 16 + 24 = 48 bytes.
 */
public class StatusPacket extends TvPacket implements Parsable, Transferable2 {
     
    // TIMESTAMP+FLAGS+SEQUENCE_NUM+PORT+CHANNEL+OFFSET+LENGTH+CHECKSUM
    private long timestamp;
    private int flags;
    private int sequence;
    private int port;
    private int channel;
    private long offset;
    private long length;
    private long checksum;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final long getTimestamp() { return timestamp; }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // Fixed-size fields: setters clear only dirty so the next asPacket re-encodes; the 48-byte
        // size is kept.
        dirty = false;
    }
     
    public final int getFlags() { return flags; }
    public final void setFlags(int flags) {
        this.flags = flags;
        dirty = false;
    }
     
    public final int getSequence() { return sequence; }
    public final void setSequence(int sequence) {
        this.sequence = sequence;
        dirty = false;
    }
     
    public final int getPort() { return port; }
    public final void setPort(int port) {
        this.port = port;
        dirty = false;
    }
     
    public final int getChannel() { return channel; }
    public final void setChannel(int channel) {
        this.channel = channel;
        dirty = false;
    }
     
    public final long getOffset() { return offset; }
    public final void setOffset(long offset) {
        this.offset = offset;
        dirty = false;
    }
     
    public final long getLength() { return length; }
    public final void setLength(long length) {
        this.length = length;
        dirty = false;
    }
     
    public final long getChecksum() { return checksum; }
    public final void setChecksum(long checksum) {
        this.checksum = checksum;
        dirty = false;
    }
     
    public StatusPacket (TvPacket p) {
        setParsed(parse(p));
    }
 
    public final boolean parse(TvPacket p) {
        setParsed(false);
        dirty = false;
        cachedSize = -1;
         
        // All 48 bytes are checked before any read, so a short input changes no field.
        if (p.remaining() < 48)
            return false;
         
        // Read order must match the write order in copyTo field by field.
        timestamp = p.readLongLe();
        flags = p.readIntLe();
        sequence = p.readIntLe();
        port = p.readIntLe();
        channel = p.readIntLe();
        offset = p.readLongLe();
        length = p.readLongLe();
        checksum = p.readLongLe();
         
        parsed = true;
        return isValid();
    }
     
    public StatusPacket() {  super(); }
     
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
        // dirty means the buffer already holds the encoding; updating returns early from a nested
        // call while encoding.
        if (dirty || updating)
            return super.asPacket();
         
        updating = true;
        resize(sizeInBytes());
        copyTo(this);
        updating = false;
         
        // Set after copyTo, which writes the fields only while dirty is false; setting it first
        // would copy the buffer onto itself.
        dirty = true;
        return super.asPacket();
    }
     
    private int cachedSize = -1;
     
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0)
            return cachedSize;
         
        int ret = 0;
        ret += 48; // TIMESTAMP+FLAGS+SEQUENCE_NUM+PORT+CHANNEL+OFFSET+LENGTH+CHECKSUM
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            // An encoded buffer is copied whole instead of rebuilt.
            super.copyTo(dupe);
            return;
        }
        dupe.writeLongLe(getTimestamp());
        dupe.writeIntLe(getFlags());
        dupe.writeIntLe(getSequence());
        dupe.writeIntLe(getPort());
        dupe.writeIntLe(getChannel());
        dupe.writeLongLe(getOffset());
        dupe.writeLongLe(getLength());
        dupe.writeLongLe(getChecksum());
         
    }
}
