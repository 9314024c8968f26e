package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Four little-endian shorts (timeout, layout, progress panel, progress text) followed by two
 * strings, message then title.
 */
public class RangeBlock extends TvPacket implements Parsable, Transferable2 {

    private void setParsed(boolean is) {
        this.parsed = is;
    }

    public final boolean isValid() {
        return this.parsed;
    }

    public final short getTimeout() {
        return this.timeout;
    }

    /**
     * The shorts are fixed width, so these setters leave cachedSize untouched.
     */
    public final void setTimeout(short newValue) {
        this.timeout = newValue;
        this.dirty = false;
    }

    private short timeout;

    public final short getLayout() {
        return this.layout;
    }

    public final void setLayout(short newValue) {
        this.layout = newValue;
        this.dirty = false;
    }

    private short layout;

    public final short getProgressPanel() {
        return this.progressPanel;
    }

    public final void setProgressPanel(short newValue) {
        this.progressPanel = newValue;
        this.dirty = false;
    }

    private short progressPanel;

    public final short getProgressText() {
        return this.progressText;
    }

    public final void setProgressText(short newValue) {
        this.progressText = newValue;
        this.dirty = false;
    }

    private short progressText;

    public final StringValue getMessage() {
        return this.message;
    }

    public final void setMessage(StringValue newValue) {
        this.message = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue message;

    public final StringValue getTitle() {
        return this.title;
    }

    public final void setTitle(StringValue newValue) {
        this.title = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    private StringValue title;

    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public RangeBlock(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.message = new StringValue();
        this.title = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public RangeBlock() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.message = new StringValue();
        this.title = new StringValue();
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
            data.writeShortLe(this.getTimeout());
            data.writeShortLe(this.getLayout());
            data.writeShortLe(this.getProgressPanel());
            data.writeShortLe(this.getProgressText());
            this.getMessage().copyTo(data);
            this.getTitle().copyTo(data);
        }
    }

    /**
     * 8 bytes of shorts plus both strings. Strings of 3 and 5 bytes give 16.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + 8;
            size += this.getMessage().sizeInBytes();
            size += this.getTitle().sizeInBytes();
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * On failure, shorts already read stay set but isValid stays false.
     */
    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.dirty = false;
        this.cachedSize = -1;
        // Only the shorts are length-checked here. Each string is validated after it is read.
        if (data.remaining() < 8) {
            return false;
        } else {
            this.timeout = data.readShortLe();
            this.layout = data.readShortLe();
            this.progressPanel = data.readShortLe();
            this.progressText = data.readShortLe();
            this.message = new StringValue(data);
            if (!this.message.isValid()) {
                return false;
            } else {
                // title is read only after message succeeds, since it begins where
                // message ends.
                this.title = new StringValue(data);
                if (!this.title.isValid()) {
                    return false;
                } else {
                    this.parsed = true;
                    return this.isValid();
                }
            }
        }
    }
}
