package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Holds kind and flags bytes, a name sessionId, a 4-byte little-endian count, a name tier2User, a
 * binary cookie, then three strings. parse and copyTo use this same order.
 */
public class ExtendedHeader extends TvPacket implements Parsable, Transferable2 {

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
     * Clearing preparing marks the encoded buffer as stale. Fixed-width setters leave cachedSize
     * alone.
     */
    public final void setKind(byte newValue) {
        this.kind = newValue;
        this.preparing = false;
    }

    private byte kind;

    public final byte getFlags() {
        return this.flags;
    }

    public final void setFlags(byte newValue) {
        this.flags = newValue;
        this.preparing = false;
    }

    private byte flags;

    public final NameValue getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(NameValue newValue) {
        this.sessionId = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private NameValue sessionId;

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int newValue) {
        this.count = newValue;
        this.preparing = false;
    }

    private int count;

    public final NameValue getTier2User() {
        return this.tier2User;
    }

    public final void setTier2User(NameValue newValue) {
        this.tier2User = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private NameValue tier2User;

    public final BinaryValue getCookie() {
        return this.cookie;
    }

    public final void setCookie(BinaryValue newValue) {
        this.cookie = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private BinaryValue cookie;

    public final StringValue getFirst() {
        return this.first;
    }

    public final void setFirst(StringValue newValue) {
        this.first = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private StringValue first;

    public final StringValue getSecond() {
        return this.second;
    }

    public final void setSecond(StringValue newValue) {
        this.second = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private StringValue second;

    public final StringValue getThird() {
        return this.third;
    }

    public final void setThird(StringValue newValue) {
        this.third = newValue;
        this.preparing = false;
        this.cachedSize = -1;
    }

    private StringValue third;

    // here "preparing" marks the encoded buffer as current and "dirty" guards re-entrant encoding
    private boolean parsed;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    public ExtendedHeader(TvPacket packet) {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.sessionId = new NameValue();
        this.tier2User = new NameValue();
        this.cookie = new BinaryValue();
        this.first = new StringValue();
        this.second = new StringValue();
        this.third = new StringValue();
        this.setParsed(this.parse(packet));
    }

    public ExtendedHeader() {
        this.parsed = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.sessionId = new NameValue();
        this.tier2User = new NameValue();
        this.cookie = new BinaryValue();
        this.first = new StringValue();
        this.second = new StringValue();
        this.third = new StringValue();
    }

    /**
     * dirty is held true while encoding into this object. preparing is set afterwards, so later
     * copyTo calls copy the buffer.
     */
    public final synchronized TvPacket asPacket() {
        if (!this.preparing && !this.dirty) {
            this.dirty = true;
            this.resize(this.sizeInBytes());
            // preparing is still false here, so copyTo(this) writes the fields rather than copying
            // the buffer.
            this.copyTo(this);
            this.dirty = false;
            this.preparing = true;
        }

        return super.asPacket();
    }

    public final byte[] getData() {
        this.asPacket();
        return super.getData();
    }

    public final synchronized void copyTo(TvPacket data) {
        if (this.preparing) {
            super.copyTo(data);
        } else {
            data.writeByte(this.getKind());
            data.writeByte(this.getFlags());
            this.getSessionId().copyTo(data);
            // count sits between sessionId and tier2User, not at the end.
            data.writeIntLe(this.getCount());
            this.getTier2User().copyTo(data);
            this.getCookie().copyTo(data);
            this.getFirst().copyTo(data);
            this.getSecond().copyTo(data);
            this.getThird().copyTo(data);
        }
    }

    /**
     * 2 bytes for kind and flags plus 4 for count plus every variable part. Example: sessionId 5,
     * tier2User 7, cookie 3 and three 2-byte strings give 2 + 5 + 4 + 7 + 3 + 6 = 27.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int size = 0 + 2;
            size += this.getSessionId().sizeInBytes();
            size += 4;
            size += this.getTier2User().sizeInBytes();
            size += this.getCookie().sizeInBytes();
            size += this.getFirst().sizeInBytes();
            size += this.getSecond().sizeInBytes();
            size += this.getThird().sizeInBytes();
            this.cachedSize = size;
            return size;
        }
    }

    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * Only preparing is cleared here, since in this class it is the flag that marks the buffer as
     * current. dirty is left unchanged.
     */
    public final boolean parse(TvPacket data) {
        this.setParsed(false);
        this.preparing = false;
        this.cachedSize = -1;
        if (data.remaining() < 2) {
            return false;
        } else {
            this.kind = data.readByte();
            this.flags = data.readByte();
            this.sessionId = new NameValue(data);
            if (!this.sessionId.isValid()) {
                return false;
            } else if (data.remaining() < 4) {
                return false;
            } else {
                this.count = data.readIntLe();
                this.tier2User = new NameValue(data);
                if (!this.tier2User.isValid()) {
                    return false;
                } else {
                    this.cookie = new BinaryValue(data);
                    if (!this.cookie.isValid()) {
                        return false;
                    } else {
                        this.first = new StringValue(data);
                        if (!this.first.isValid()) {
                            return false;
                        } else {
                            this.second = new StringValue(data);
                            if (!this.second.isValid()) {
                                return false;
                            } else {
                                this.third = new StringValue(data);
                                if (!this.third.isValid()) {
                                    return false;
                                } else {
                                    this.parsed = true;
                                    return this.isValid();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
