package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Block with no content: it encodes to zero bytes, and parse always succeeds.
 */
public class EmptyBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public EmptyBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.setParsed(this.parse(packet));
    }

    public EmptyBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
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

    /**
     * With dirty false nothing is written, which matches a size of 0.
     */
    public final synchronized void copyTo(TvPacket data) {
        if (this.dirty) {
            super.copyTo(data);
        }
    }

    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0;
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * Consumes nothing from data, so the following bytes remain for the next reader. data is never
     * inspected, so even an empty packet parses.
     */
    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.dirty = false;
        this.cachedSize = -1;
        this.parsed = true;
        return this.isValid();
    }
}
