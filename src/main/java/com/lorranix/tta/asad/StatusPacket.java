package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Layout, all little-endian: size long, four ints (directoryFlag, attributes, port, channel), then
 * modifiedTime, accessTime and creationTime longs; 8 + 16 + 24 = 48 bytes.
 */
public class StatusPacket extends TvPacket implements Parsable, Transferable2 {
     
    // SIZE+DIRECTORY_FLAG+ATTRIBUTES+PORT+CHANNEL+MODIFIED_TIME+ACCESS_TIME+CREATION_TIME
    private long size;
    private int directoryFlag;
    private int attributes;
    private int port;
    private int channel;
    private long modifiedTime;
    private long accessTime;
    private long creationTime;
     
    private void setParsed(boolean parsed) {
        this.parsed = parsed;
    }
     
    private boolean parsed = false;
    public final boolean isValid() { return parsed; }
     
    public final long getSize() { return size; }
    public final void setSize(long size) {
        this.size = size;
        // Fixed-size fields: setters clear only dirty so the next asPacket re-encodes; the 48-byte
        // size is kept.
        dirty = false;
    }
     
    public final int getDirectoryFlag() { return directoryFlag; }
    public final void setDirectoryFlag(int directoryFlag) {
        this.directoryFlag = directoryFlag;
        dirty = false;
    }
     
    public final int getAttributes() { return attributes; }
    public final void setAttributes(int attributes) {
        this.attributes = attributes;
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
     
    public final long getModifiedTime() { return modifiedTime; }
    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
        dirty = false;
    }
     
    public final long getAccessTime() { return accessTime; }
    public final void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
        dirty = false;
    }
     
    public final long getCreationTime() { return creationTime; }
    public final void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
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
        size = p.readLongLe();
        directoryFlag = p.readIntLe();
        attributes = p.readIntLe();
        port = p.readIntLe();
        channel = p.readIntLe();
        modifiedTime = p.readLongLe();
        accessTime = p.readLongLe();
        creationTime = p.readLongLe();
         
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
        ret += 48; // SIZE+DIRECTORY_FLAG+ATTRIBUTES+PORT+CHANNEL+MODIFIED_TIME+ACCESS_TIME+CREATION_TIME
         
         
        cachedSize = ret;
        return cachedSize;
    }
     
    public final synchronized void copyTo(TvPacket dupe) {
        if (dirty) {
            // An encoded buffer is copied whole instead of rebuilt.
            super.copyTo(dupe);
            return;
        }
        dupe.writeLongLe(getSize());
        dupe.writeIntLe(getDirectoryFlag());
        dupe.writeIntLe(getAttributes());
        dupe.writeIntLe(getPort());
        dupe.writeIntLe(getChannel());
        dupe.writeLongLe(getModifiedTime());
        dupe.writeLongLe(getAccessTime());
        dupe.writeLongLe(getCreationTime());
         
    }
}
