package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Four little-endian shorts (start x, start y, end x, end y) followed by two strings, start range
 * then end range.
 */
public class RangeBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    public final short getStartX() {
        return this.startX;
    }

    /**
     * Coordinates are fixed width, so these setters leave cachedSize untouched.
     */
    public final void setStartX(short newValue) {
        this.startX = newValue;
        this.dirty = false;
    }

    private short startX;

    public final short getStartY() {
        return this.startY;
    }

    public final void setStartY(short newValue) {
        this.startY = newValue;
        this.dirty = false;
    }

    private short startY;

    public final short getEndX() {
        return this.endX;
    }

    public final void setEndX(short newValue) {
        this.endX = newValue;
        this.dirty = false;
    }

    private short endX;

    public final short getEndY() {
        return this.endY;
    }

    public final void setEndY(short newValue) {
        this.endY = newValue;
        this.dirty = false;
    }

    private short endY;

    public final StringValue getStartRange() {
        return this.startRange;
    }

    public final void setStartRange(StringValue newValue) {
        this.startRange = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue startRange;

    public final StringValue getEndRange() {
        return this.endRange;
    }

    public final void setEndRange(StringValue newValue) {
        this.endRange = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue endRange;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public RangeBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.startRange = new StringValue();
        this.endRange = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public RangeBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.startRange = new StringValue();
        this.endRange = new StringValue();
    }

    /**
     * preparing stops copyTo(this) from taking the buffer-copy branch while the buffer is being
     * filled. dirty is raised only afterwards.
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
            data.writeShortLe(this.getStartX());
            data.writeShortLe(this.getStartY());
            data.writeShortLe(this.getEndX());
            data.writeShortLe(this.getEndY());
            this.getStartRange().copyTo(data);
            this.getEndRange().copyTo(data);
        }
    }

    /**
     * 8 bytes of coordinates plus both strings. Strings of 3 and 5 bytes give 16.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + 8;
            size += this.getStartRange().sizeInBytes();
            size += this.getEndRange().sizeInBytes();
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * On failure, coordinates already read stay set but isValid stays false.
     */
    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.dirty = false;
        this.cachedSize = -1;
        // Only the coordinates are length-checked here. Each string is validated after it is read.
        if (data.remaining() < 8) {
            return false;
        } else {
            this.startX = data.readShortLe();
            this.startY = data.readShortLe();
            this.endX = data.readShortLe();
            this.endY = data.readShortLe();
            this.startRange = new StringValue(data);
            if (!this.startRange.isValid()) {
                return false;
            } else {
                // endRange is read only after startRange succeeds, since it begins where
                // startRange ends.
                this.endRange = new StringValue(data);
                if (!this.endRange.isValid()) {
                    return false;
                } else {
                    this.parsed = true;
                    return this.isValid();
                }
            }
        }
    }
}
