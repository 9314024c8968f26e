package com.lorranix.tta.asad;

/**
 * Packet made of a name, a 32-bit value list length and a list of values.
 */

public class AsadAttribute
	extends com.lorranix.q.packet.TvPacket
	implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
    private com.lorranix.tta.asad.StringValue name = new com.lorranix.tta.asad.StringValue();
    private int valuesLength;
    private com.lorranix.tta.asad.AsadListPacket values = new com.lorranix.tta.asad.AsadListPacket(AsadValueEntry.class);
	// attribute value

    private boolean nameSet = true;
    private boolean valuesLengthSet = false;
    private boolean valuesSet = true;

    // Utility methods
    private boolean parsed = false;
    private boolean upToDate = false;
    private boolean encoding = false;

    private void setParsed(boolean value) {
        parsed = value;
    }

    /** [Parsable<AsadAttribute>]
     * Tests if Packet is valid (was parsed ok).
     * @return true if Packet is valid.
     */
    @Override
    public final boolean isValid() {
        return parsed;
    }


    /**
     * Gets value of name
     *
     * @return name value
     */
    public final com.lorranix.tta.asad.StringValue getName() {
        return name;
    }

    /**
     * Sets value of name
     */
    public final void setName(com.lorranix.tta.asad.StringValue name) {
        nameSet = true;
        this.name = name;
        upToDate = false;
        cachedSize = -1;
    }


    /**
     * Gets value of valuesLength
     *
     * @return valuesLength value
     */
    public final int getValuesLength() {
        return valuesLength;
    }

    /**
     * Sets value of valuesLength
     */
    public final void setValuesLength(int valuesLength) {
        // The length word is always 4 bytes, so the cached size is kept. It is written as stored
        // and not counted from values.
        valuesLengthSet = true;
        this.valuesLength = valuesLength;
        upToDate = false;
    }


    /**
     * Gets value of values
     *
     * @return values value
     */
    public final com.lorranix.tta.asad.AsadListPacket getValues() {
        return values;
    }

    /**
     * Sets value of values
     */
    public final void setValues(com.lorranix.tta.asad.AsadListPacket values) {
        valuesSet = true;
        this.values = values;
        upToDate = false;
        // The size of values feeds sizeInBytes, so the cache must be dropped.
        cachedSize = -1;
    }



    /** Parses an AsadAttribute from p */
    public AsadAttribute(com.lorranix.q.packet.TvPacket p) {
        setParsed(parse(p));
    }

    /** Recursive parse from AsadAttribute */
    public final boolean parse(com.lorranix.q.packet.TvPacket p) {
        setParsed(false);
        upToDate = false;
        cachedSize = -1;
        // All flags are cleared so that a dump after a failed parse shows only what was actually
        // read.
        nameSet = false;
        valuesLengthSet = false;
        valuesSet = false;

	// "name"
	name = new com.lorranix.tta.asad.StringValue(p);
	// Marked before the validity check, so a dump after a failed parse still shows the partial
	// name.
	nameSet = true;
	if (name.isValid() == false) return false;

	if (p.remaining() < 4) return false;	// "valuesLength"
	valuesLength = p.readIntLe ();
	valuesLengthSet = true;

	// "values"
	values = new com.lorranix.tta.asad.AsadListPacket(new AsadValueEntry(), p, getValuesLength());
	    // attribute value
	valuesSet = true;
	// values is read from p using the length just read, and its validity decides the parse.
	if (values.isValid() == false) return false;

	setParsed(true);
	return isValid();
    }


    public AsadAttribute() {
    }

    /* ------- TvPacket ------- */

    @Override
    public final com.lorranix.q.packet.TvPacket duplicate() {
        final com.lorranix.q.packet.TvPacket newPacket = new com.lorranix.q.packet.TvPacket(getData());
        return newPacket;
    }

    @Override
    public final byte[] getData() {
        asPacket();
        return super.getData();
    }

    /* Re-encodes the fields into this packet's own buffer if they changed since the last encoding */
    @Override
    public final synchronized com.lorranix.q.packet.TvPacket asPacket() {
	// upToDate is set only after copyTo(this); during the copy it must be false so the fields are
	// written rather than this buffer copied onto itself.
	if (!upToDate && !encoding) {
	    encoding = true;
	    resize(sizeInBytes());
	    copyTo(this);
	    encoding = false;
	    upToDate = true;
	}
	return super.asPacket();
    }

    private int cachedSize = -1;

    /**
     * Encoded size in bytes, cached after the first computation.
     */
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0) return cachedSize;
        int result = 0;
	// Sum of the name's size, 4 for valuesLength and the list's size. For example, 6 + 4 + 20 =
	// 30.
	result += getName().sizeInBytes();
	result += 4;
	result += getValues().sizeInBytes();
        cachedSize = result;
        return result;
    }

    /** Recursive encode from AsadAttribute */
    public final synchronized void copyTo(com.lorranix.q.packet.TvPacket p) {
	if (upToDate) {
	    super.copyTo(p);
	    return;
	}
	// "name"
	getName().copyTo(p);
	// Must stay in the order parse reads: name, length, values.
	p.writeIntLe (getValuesLength());
	// "values"
	getValues().copyTo(p);
    }

    /* ------- NamedPacketSerializable ------- */

    // True if fieldName is in requested; otherwise (and with no list) the result is !included
    private final boolean isRequested(String[] requested, String fieldName, boolean included) {
        if (requested == null)
            return !included;
        for (int i = 0; i < requested.length; i++) {
            if (fieldName.equals(requested[i]))
                return true;
        }
        return !included;
    }

    public final String getTypeName() {
        return "AsadAttribute";
    }

    public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter pw) {
        writeWithNames(pw, null);
    }

    public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter pw, String[] acquiredFieldNames) {
	if (nameSet && isRequested(acquiredFieldNames, "name", false))
	    pw.userfield("AsadString", "name", getName());
	if (valuesLengthSet && isRequested(acquiredFieldNames, "values_length", false))
	    pw.field(32, "Uint32", "values_length", java.lang.Integer.toString(getValuesLength()));
	if (valuesSet && isRequested(acquiredFieldNames, "values", false))
	    pw.userfield("AsadList<AsadValue>", "values", getValues());
    }

    @Override
    public void writeTo(final com.jalnotor.cid.genstruct.PacketWriter pw) {
	// Nested so that the dump stops at the first missing required field; later fields are not
	// written.
	if (nameSet) {
	    pw.userfield("AsadString", "name", getName());
	    if (valuesLengthSet) {
		pw.field(32, "Uint32", "values_length", java.lang.Integer.toString(getValuesLength()));
		if (valuesSet) {
		    pw.userfield("AsadList<AsadValue>", "values", getValues());
		} else {
		    pw.field(0, "AsadList<AsadValue>", "values", "<NOT SET>");	// required
		}
	    } else {
		pw.field(0, "Uint32", "values_length", "<NOT SET>");	// required
	    }
	} else {
	    pw.field(0, "AsadString", "name", "<NOT SET>");	// required
	}
    }

}
