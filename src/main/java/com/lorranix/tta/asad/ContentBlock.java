package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Wraps a single string value. Its encoding is exactly that string, with no extra header.
 */
public class ContentBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    public final StringValue getContent() {
        return this.content;
    }

    public final void setContent(StringValue newValue) {
        this.content = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue content;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public ContentBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.content = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public ContentBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.content = new StringValue();
    }

    /**
     * dirty true means the inherited buffer holds the current encoding. preparing keeps
     * copyTo(this) from copying the buffer while it is being filled.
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
            this.getContent().copyTo(data);
        }
    }

    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + this.getContent().sizeInBytes();
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * Reads no length of its own, so validity depends only on the string parsed from data.
     */
    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.dirty = false;
        this.cachedSize = -1;
        this.content = new StringValue(data);
        if (!this.content.isValid()) {
            return false;
        } else {
            this.parsed = true;
            return this.isValid();
        }
    }
}
