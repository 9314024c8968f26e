package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.TvStructList;

/**
 * Page record: a 2-byte little-endian id, a category byte, nine one-bit flags padded to two bytes,
 * and a header string. After those come up to four name sections and a body, each present only
 * when its flag is nonzero.
 */
public class PageDescriptor extends TvPacket implements Parsable, Transferable2 {

    private byte section1Flag;
    private byte secondButtonEnabled;
    private byte flagBit3;
    private byte section2Flag;
    private byte section3Flag;
    private byte section4Flag;
    private byte flagBit7;
    private byte bodyFlag;

    private void setValid(boolean is) {
        this.valid = is;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final short getId() {
        return this.id;
    }

    /**
     * Each setter clears dirty so the next asPacket re-encodes from the fields. Only the setters
     * of variable-size parts and of presence flags also drop cachedSize.
     */
    public final void setId(short newValue) {
        this.id = newValue;
        this.dirty = false;
    }

    private short id;

    public final byte getCategory() {
        return this.category;
    }

    public final void setCategory(byte newValue) {
        this.category = newValue;
        this.dirty = false;
    }

    private byte category;

    public final byte getPriority() {
        return this.priority;
    }

    public final void setPriority(byte newValue) {
        this.priority = newValue;
        this.dirty = false;
    }

    private byte priority;

    public final byte getSection1Flag() {
        return this.section1Flag;
    }

    public final void setSection1Flag(byte newValue) {
        this.section1Flag = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final byte getSecondButtonEnabled() {
        return this.secondButtonEnabled;
    }

    public final void setSecondButtonEnabled(byte newValue) {
        this.secondButtonEnabled = newValue;
        this.dirty = false;
    }

    public final byte getFlagBit3() {
        return this.flagBit3;
    }

    public final void setFlagBit3(byte newValue) {
        this.flagBit3 = newValue;
        this.dirty = false;
    }

    public final byte getSection2Flag() {
        return this.section2Flag;
    }

    public final void setSection2Flag(byte newValue) {
        this.section2Flag = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final byte getSection3Flag() {
        return this.section3Flag;
    }

    public final void setSection3Flag(byte newValue) {
        this.section3Flag = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final byte getSection4Flag() {
        return this.section4Flag;
    }

    public final void setSection4Flag(byte newValue) {
        this.section4Flag = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final byte getFlagBit7() {
        return this.flagBit7;
    }

    public final void setFlagBit7(byte newValue) {
        this.flagBit7 = newValue;
        this.dirty = false;
    }

    public final byte getBodyFlag() {
        return this.bodyFlag;
    }

    public final void setBodyFlag(byte newValue) {
        this.bodyFlag = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final StringValue getHeader() {
        return this.header;
    }

    public final void setHeader(StringValue newValue) {
        this.header = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final NameValue getSection1() {
        return this.section1;
    }

    public final void setSection1(NameValue newValue) {
        this.section1 = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final NameValue getSection2() {
        return this.section2;
    }

    public final void setSection2(NameValue newValue) {
        this.section2 = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final NameValue getSection3() {
        return this.section3;
    }

    public final void setSection3(NameValue newValue) {
        this.section3 = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final NameValue getSection4() {
        return this.section4;
    }

    public final void setSection4(NameValue newValue) {
        this.section4 = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    public final short getLeft() {
        return this.left;
    }

    public final void setLeft(short newValue) {
        this.left = newValue;
        this.dirty = false;
    }

    public final short getTop() {
        return this.top;
    }

    public final void setTop(short newValue) {
        this.top = newValue;
        this.dirty = false;
    }

    private short top;

    public final TvStructList getBody() {
        return this.body;
    }

    public final void setBody(TvStructList newValue) {
        this.body = newValue;
        this.dirty = false;
        this.cachedSize = -1;
    }

    /**
     * valid is set only by a parse that reached the end. dirty is true while the inherited buffer
     * holds the current encoding. preparing blocks re-entry while asPacket encodes into this
     * object itself.
     */
    private boolean valid;
    private boolean dirty;
    private boolean preparing;
    private int cachedSize;

    /**
     * Parts get empty defaults before parsing, so getters return an object even for parts a parse
     * leaves out or abandons early.
     */
    public PageDescriptor(TvPacket packet) {
        this.valid = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.section1 = new NameValue();
        this.section2 = new NameValue();
        this.section3 = new NameValue();
        this.section4 = new NameValue();
        this.header = new StringValue();
        this.body = new TvStructList(ConfigEntry.class);
        this.setValid(this.parse(packet));
    }

    public PageDescriptor() {
        this.valid = false;
        this.dirty = false;
        this.preparing = false;
        this.cachedSize = -1;
        this.section1 = new NameValue();
        this.section2 = new NameValue();
        this.section3 = new NameValue();
        this.section4 = new NameValue();
        this.header = new StringValue();
        this.body = new TvStructList(ConfigEntry.class);
    }

    /**
     * Encodes the fields into this packet's own buffer once and reuses it until a setter or parse
     * clears dirty. preparing must be set before copyTo(this), because copyTo writes through this
     * same object.
     */
    public final synchronized TvPacket asPacket() {
        if (!this.dirty && !this.preparing) {
            this.preparing = true;
            this.resize(this.sizeInBytes());
            this.copyTo(this);
            this.preparing = false;
            // dirty is raised only after copyTo, so copyTo(this) above took the field branch
            // instead of copying the buffer that was still being filled.
            this.dirty = true;
        }

        return super.asPacket();
    }

    public final byte[] getData() {
        this.asPacket();
        return super.getData();
    }

    /**
     * When dirty, the cached buffer is copied as is. Otherwise the fields are written in the same
     * order parse reads them.
     */
    public final synchronized void copyTo(TvPacket data) {
        if (this.dirty) {
            super.copyTo(data);
        } else {
            data.writeShortLe(this.getId());
            data.writeByte(this.getCategory());
            // Nine single bits, priority first, then 7 padding bits, fill exactly two bytes.
            data.writeBitsLe8(this.getPriority(), 1);
            data.writeBitsLe8(this.getSection1Flag(), 1);
            data.writeBitsLe8(this.getSecondButtonEnabled(), 1);
            data.writeBitsLe8(this.getFlagBit3(), 1);
            data.writeBitsLe8(this.getSection2Flag(), 1);
            data.writeBitsLe8(this.getSection3Flag(), 1);
            data.writeBitsLe8(this.getSection4Flag(), 1);
            data.writeBitsLe8(this.getFlagBit7(), 1);
            data.writeBitsLe8(this.getBodyFlag(), 1);
            data.advanceBits(7);
            this.getHeader().copyTo(data);
            // Only flagged sections are written. A section whose flag is zero keeps its value but
            // is left out, matching sizeInBytes and parse.
            if (this.getSection1Flag() != 0) {
                this.getSection1().copyTo(data);
            }

            if (this.getSection2Flag() != 0) {
                this.getSection2().copyTo(data);
            }

            if (this.getSection3Flag() != 0) {
                this.getSection3().copyTo(data);
            }

            if (this.getSection4Flag() != 0) {
                this.getSection4().copyTo(data);
            }

            // left and top are written only together with the body, so with bodyFlag zero they are
            // not encoded.
            if (this.getBodyFlag() != 0) {
                data.writeShortLe(this.getLeft());
                data.writeShortLe(this.getTop());
                this.getBody().copyTo(data);
            }

        }
    }

    /**
     * Must count exactly what copyTo writes, since asPacket sizes the buffer from it. Example: a
     * 6-byte header and an 8-byte section1 with only that flag set give 5 + 6 + 8 = 19.
     */
    public final synchronized int sizeInBytes() {
        if (this.cachedSize >= 0) {
            return this.cachedSize;
        } else {
            int extraBytes = 0;
            // id, category and two bytes of packed flag bits
            int size = 0 + 5;
            size += this.getHeader().sizeInBytes();
            if (this.getSection1Flag() != 0) {
                size += this.getSection1().sizeInBytes();
            }

            if (this.getSection2Flag() != 0) {
                size += this.getSection2().sizeInBytes();
            }

            if (this.getSection3Flag() != 0) {
                size += this.getSection3().sizeInBytes();
            }

            if (this.getSection4Flag() != 0) {
                size += this.getSection4().sizeInBytes();
            }

            if (this.getBodyFlag() != 0) {
                // left and top, two bytes each.
                size += 4;
                size += this.getBody().sizeInBytes();
            }

            if (extraBytes > 0) {
                ++size;
            }

            this.cachedSize = size;
            return size;
        }
    }

    /**
     * The copy carries only the encoded bytes, as a plain TvPacket.
     */
    public final TvPacket duplicate() {
        return new TvPacket(this.getData());
    }

    /**
     * Returns false on any short or invalid part. Fields read before the failure keep their new
     * values while isValid stays false.
     */
    public final boolean parse(TvPacket data) {
        this.setValid(false);
        this.dirty = false;
        this.cachedSize = -1;
        // 5 bytes cover id, category and the two flag bytes. The header is judged by its own
        // isValid after it is read.
        if (data.remaining() < 5) {
            return false;
        } else {
            this.id = data.readShortLe();
            this.category = data.readByte();
            this.priority = data.readBitsLe8(1);
            this.section1Flag = data.readBitsLe8(1);
            this.secondButtonEnabled = data.readBitsLe8(1);
            this.flagBit3 = data.readBitsLe8(1);
            this.section2Flag = data.readBitsLe8(1);
            this.section3Flag = data.readBitsLe8(1);
            this.section4Flag = data.readBitsLe8(1);
            this.flagBit7 = data.readBitsLe8(1);
            this.bodyFlag = data.readBitsLe8(1);
            data.advanceBits(7);
            this.header = new StringValue(data);
            if (!this.header.isValid()) {
                return false;
            } else {
                if (this.getSection1Flag() != 0) {
                    this.section1 = new NameValue(data);
                    if (!this.section1.isValid()) {
                        return false;
                    }
                }

                if (this.getSection2Flag() != 0) {
                    this.section2 = new NameValue(data);
                    if (!this.section2.isValid()) {
                        return false;
                    }
                }

                if (this.getSection3Flag() != 0) {
                    this.section3 = new NameValue(data);
                    if (!this.section3.isValid()) {
                        return false;
                    }
                }

                if (this.getSection4Flag() != 0) {
                    this.section4 = new NameValue(data);
                    if (!this.section4.isValid()) {
                        return false;
                    }
                }

                if (this.getBodyFlag() != 0) {
                    // left and top need four bytes before the body entry count is known.
                    if (data.remaining() < 4) {
                        return false;
                    }

                    this.left = data.readShortLe();
                    this.top = data.readShortLe();
                    // top holds the number of body entries
                    this.body = new TvStructList(new ConfigEntry(), data, this.getTop());
                    if (!this.body.isValid()) {
                        return false;
                    }
                }

                this.valid = true;
                return this.isValid();
            }
        }
    }

    private StringValue header;

    private NameValue section1;

    private NameValue section2;

    private NameValue section3;

    private NameValue section4;

    private short left;

    private TvStructList body;
}
