package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Block with a fixed 4-byte marker, a 4-byte total size, type and payloadLength shorts, then an
 * inner packet.
 */
public class MagicBlock extends TvPacket implements Parsable, Transferable2 {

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

    public final short getPayloadLength() {
        return this.payloadLength;
    }

    public final void setPayloadLength(short newValue) {
        this.payloadLength = newValue;
        this.dirty = false;
    }

    private short payloadLength;

    public final TvPacket getInner() {
        return this.inner;
    }

    /**
     * inner has no default, so it must be set or parsed before sizeInBytes, copyTo or asPacket is
     * called.
     */
    public final void setInner(TvPacket newValue) {
        this.inner = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private TvPacket inner;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public MagicBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.setParsed(this.parse(packet));
    }

    public MagicBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
    }

    /**
     * copyTo calls sizeInBytes while encoding, and the resize call here has already filled
     * cachedSize by then.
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
            // block marker, followed by the total block size
            data.writeIntLe(1346978124);
            // The stored size counts the whole block including the 12 header bytes. An inner of 20
            // bytes gives 32.
            data.writeIntLe(this.sizeInBytes());
            data.writeShortLe(this.getType());
            data.writeShortLe(this.getPayloadLength());
            this.getInner().copyTo(data);
        }
    }

    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            // marker 4 + size 4 + type 2 + payloadLength 2.
            int size = 0 + 12;
            size += this.getInner().sizeInBytes();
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
        if (data.remaining() < 12) {
            return false;
        } else if (data.readIntLe() != 1346978124) {
            return false;
        } else {
            // skip the stored block size
            data.advance(4);
            this.type = data.readShortLe();
            this.payloadLength = data.readShortLe();
            // payloadLength is read before inner because it is passed to the inner packet's constructor.
            this.inner = new TvPacket(data, this.getPayloadLength());
            if (!this.inner.isValid()) {
                return false;
            } else {
                this.parsed = true;
                return this.isValid();
            }
        }
    }
}
