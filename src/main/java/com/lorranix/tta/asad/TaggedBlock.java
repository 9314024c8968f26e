package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * One kind byte followed by a string payload.
 */
public class TaggedBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    public final byte getKind() {
        return this.kind;
    }

    /**
     * kind is fixed width, so changing it leaves cachedSize alone. Only the payload setter
     * invalidates it.
     */
    public final void setKind(byte newValue) {
        this.kind = newValue;
        this.dirty = false;
    }

    private byte kind;

    public final StringValue getPayload() {
        return this.payload;
    }

    public final void setPayload(StringValue newValue) {
        this.payload = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue payload;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public TaggedBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.payload = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public TaggedBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.payload = new StringValue();
    }

    /**
     * Encodes once into this object and reuses the bytes until a setter or parse clears dirty.
     */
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
            data.writeByte(this.getKind());
            this.getPayload().copyTo(data);
        }
    }

    /**
     * One byte for kind plus the payload. A 7-byte payload gives 8.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + 1;
            size += this.getPayload().sizeInBytes();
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
        // At least the kind byte must remain. The payload is judged by StringValue's isValid after
        // the read.
        if (data.remaining() < 1) {
            return false;
        } else {
            this.kind = data.readByte();
            this.payload = new StringValue(data);
            if (!this.payload.isValid()) {
                return false;
            } else {
                this.parsed = true;
                return this.isValid();
            }
        }
    }
}
