package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * A 2-byte little-endian type, a string payload, then a trailing 4-byte little-endian length.
 * length is stored as given, not derived from the payload.
 */
public class CountedBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    public final short getType() {
        return this.type;
    }

    public final void setType(short newValue) {
        this.type = newValue;
        this.dirty = false;
    }

    private short type;

    public final StringValue getPayload() {
        return this.payload;
    }

    public final void setPayload(StringValue newValue) {
        this.payload = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue payload;

    public final int getLength() {
        return this.length;
    }

    /**
     * length is fixed width, so cachedSize stays as it is.
     */
    public final void setLength(int newValue) {
        this.length = newValue;
        this.dirty = false;
    }

    private int length;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public CountedBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.payload = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public CountedBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.payload = new StringValue();
    }

    public final synchronized TvPacket asPacket() {
        if (!this.dirty && !this.preparing) {
            this.preparing = true;
            this.resize(this.sizeInBytes());
            this.copyTo(this);
            this.preparing = false;
            this.dirty = true;
        }

        return super.asPacket();
    }

    public final byte[] getData() {
        this.asPacket();
        return super.getData();
    }

    public final synchronized void copyTo(TvPacket data) {
        if (this.dirty) {
            super.copyTo(data);
        } else {
            data.writeShortLe(this.getType());
            this.getPayload().copyTo(data);
            data.writeIntLe(this.getLength());
        }
    }

    /**
     * 2 + payload + 4. A 10-byte payload gives 16.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + 2;
            size += this.getPayload().sizeInBytes();
            size += 4;
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.dirty = false;
        this.cachedSize = -1;
        if (data.remaining() < 2) {
            return false;
        } else {
            this.type = data.readShortLe();
            this.payload = new StringValue(data);
            if (!this.payload.isValid()) {
                return false;
            } else if (data.remaining() < 4) {
                return false;
            } else {
                this.length = data.readIntLe();
                this.parsed = true;
                return this.isValid();
            }
        }
    }
}
