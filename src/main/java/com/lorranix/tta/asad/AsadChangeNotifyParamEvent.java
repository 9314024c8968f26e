/*
 * Decodes and encodes a change notification whose layout depends on its info level: a 4-byte
 * little-endian info level and, only when it equals 1, an 8-byte change id, a 4-byte event, a
 * 4-byte old-object flag followed by an AsadObject when nonzero, then a 4-byte new-object flag
 * with its object likewise. parse reads these from a source packet and records in the boolean
 * flags which fields it saw. sizeInBytes and copyTo walk the same conditions to measure and write
 * the encoding, and asPacket uses both to rebuild this packet's own buffer after a setter marks it
 * stale. writeWithNames and writeTo report the fields to a PacketWriter.
 */
package com.lorranix.tta.asad;

/**
 * Change notification: an info level and, at info level 1, a change id,
 * an event and optional old and new objects.
 */

public class AsadChangeNotifyParamEvent
	extends com.lorranix.q.packet.TvPacket
	implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
    private int infoLevel;
    private long changeId;
    private int event;
    /**
     * Nonzero means oldObject follows on the wire; oldObjectSetPresent separately records whether
     * this flag itself has a value.
     */
    private int oldObjectSet;
    private com.lorranix.tta.asad.AsadObject oldObject = new com.lorranix.tta.asad.AsadObject();
    private int newObjectSet;
    private com.lorranix.tta.asad.AsadObject newObject = new com.lorranix.tta.asad.AsadObject();

    private boolean infoLevelSet = false;
    private boolean changeIdSet = false;
    private boolean eventSet = false;
    private boolean oldObjectSetPresent = false;
    /**
     * Starts true so a freshly built event counts its default object as present for writeWithNames
     * and writeTo; parse clears it.
     */
    private boolean oldObjectPresent = true;
    private boolean newObjectSetPresent = false;
    private boolean newObjectPresent = true;

    // Utility methods
    private boolean parsed = false;
    private boolean upToDate = false;
    private boolean encoding = false;

    private void setParsed(boolean value) {
        parsed = value;
    }

    /** [Parsable<AsadChangeNotifyParamEvent>]
     * Tests if Packet is valid (was parsed ok).
     * @return true if Packet is valid.
     */
    @Override
    public final boolean isValid() {
        return parsed;
    }


    /**
     * Gets value of infoLevel
     *
     * @return infoLevel value
     */
    public final int getInfoLevel() {
        return infoLevel;
    }

    /**
     * Sets value of infoLevel
     */
    public final void setInfoLevel(int infoLevel) {
        infoLevelSet = true;
        this.infoLevel = infoLevel;
        upToDate = false;
        // Info level decides whether 20 more bytes and the objects are encoded, so the cached size
        // must be recomputed.
        cachedSize = -1;
    }


    /**
     * Gets value of changeId
     *
     * @return changeId value
     */
    public final long getChangeId() {
        return changeId;
    }

    /**
     * Sets value of changeId
     */
    public final void setChangeId(long changeId) {
        changeIdSet = true;
        this.changeId = changeId;
        // changeId and event have fixed widths, so the cached size stays valid here.
        upToDate = false;
    }


    /**
     * Gets value of event
     *
     * @return event value
     */
    public final int getEvent() {
        return event;
    }

    /**
     * Sets value of event
     */
    public final void setEvent(int event) {
        eventSet = true;
        this.event = event;
        upToDate = false;
    }


    /**
     * Gets value of oldObjectSet
     *
     * @return oldObjectSet value
     */
    public final int getOldObjectSet() {
        return oldObjectSet;
    }

    /**
     * Sets value of oldObjectSet
     */
    public final void setOldObjectSet(int oldObjectSet) {
        oldObjectSetPresent = true;
        this.oldObjectSet = oldObjectSet;
        upToDate = false;
        // The flag decides whether oldObject's bytes are counted, so the size is recomputed.
        cachedSize = -1;
    }


    /**
     * Gets value of oldObject
     *
     * @return oldObject value
     */
    public final com.lorranix.tta.asad.AsadObject getOldObject() {
        return oldObject;
    }

    /**
     * Sets value of oldObject
     */
    public final void setOldObject(com.lorranix.tta.asad.AsadObject oldObject) {
        oldObjectPresent = true;
        this.oldObject = oldObject;
        upToDate = false;
        cachedSize = -1;
    }


    /**
     * Gets value of newObjectSet
     *
     * @return newObjectSet value
     */
    public final int getNewObjectSet() {
        return newObjectSet;
    }

    /**
     * Sets value of newObjectSet
     */
    public final void setNewObjectSet(int newObjectSet) {
        newObjectSetPresent = true;
        this.newObjectSet = newObjectSet;
        upToDate = false;
        cachedSize = -1;
    }


    /**
     * Gets value of newObject
     *
     * @return newObject value
     */
    public final com.lorranix.tta.asad.AsadObject getNewObject() {
        return newObject;
    }

    /**
     * Sets value of newObject
     */
    public final void setNewObject(com.lorranix.tta.asad.AsadObject newObject) {
        newObjectPresent = true;
        this.newObject = newObject;
        upToDate = false;
        cachedSize = -1;
    }



    /** Parses an AsadChangeNotifyParamEvent from p */
    public AsadChangeNotifyParamEvent(com.lorranix.q.packet.TvPacket p) {
        setParsed(parse(p));
    }

    /** Recursive parse from AsadChangeNotifyParamEvent */
    public final boolean parse(com.lorranix.q.packet.TvPacket p) {
        setParsed(false);
        upToDate = false;
        cachedSize = -1;
        infoLevelSet = false;
        changeIdSet = false;
        eventSet = false;
        oldObjectSetPresent = false;
        // Every presence flag is cleared first so that after a failed parse only the fields
        // actually read are marked.
        oldObjectPresent = false;
        newObjectSetPresent = false;
        newObjectPresent = false;

	if (p.remaining() < 4) return false;	// "infoLevel"
	infoLevel = p.readIntLe ();
	infoLevelSet = true;

	// Any other info level ends the packet after 4 bytes; info level 0 parses as a 4-byte packet.
	if (getInfoLevel() == 1) {
	    // changeId,event,oldObjectSet
	    if (p.remaining() < 16) return false;
	    // The single check above covers this 8-byte value and the two 4-byte ints read next.
	    changeId = p.readLongLe ();
	    changeIdSet = true;

	    event = p.readIntLe ();
	    eventSet = true;

	    oldObjectSet = p.readIntLe ();
	    oldObjectSetPresent = true;

	    // With a zero flag nothing is read, oldObject keeps its previous value and
	    // oldObjectPresent stays false.
	    if (getOldObjectSet() != 0) {
		oldObject = new com.lorranix.tta.asad.AsadObject(p);
		oldObjectPresent = true;
		// oldObjectPresent is already true here, so after a failed nested parse the flag still
		// marks the invalid object.
		if (oldObject.isValid() == false) return false;
	    }

	    // This needs its own check because the old object before it has a variable length.
	    if (p.remaining() < 4) return false;	// "newObjectSet"
	    newObjectSet = p.readIntLe ();
	    newObjectSetPresent = true;

	    if (getNewObjectSet() != 0) {
		newObject = new com.lorranix.tta.asad.AsadObject(p);
		newObjectPresent = true;
		if (newObject.isValid() == false) return false;
	    }
	}

	setParsed(true);
	return isValid();
    }


    public AsadChangeNotifyParamEvent() {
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
	if (!upToDate && !encoding) {
	    encoding = true;
	    // The buffer is sized before copyTo writes into it; the encoding flag keeps a nested
	    // asPacket call from starting a second encode.
	    resize(sizeInBytes());
	    copyTo(this);
	    encoding = false;
	    // Once set, later copyTo calls copy the buffer's bytes through super.copyTo instead of
	    // re-encoding the fields.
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
	result += 4;
	if (getInfoLevel() == 1) {
	    // Example: info level 1 with both flags zero gives 4 + 16 + 4 = 24 bytes; info level 2
	    // gives 4.
	    result += 16;
	    if (getOldObjectSet() != 0) {
		result += getOldObject().sizeInBytes();
	    }
	    result += 4;
	    if (getNewObjectSet() != 0) {
		result += getNewObject().sizeInBytes();
	    }
	}
        cachedSize = result;
        return result;
    }

    /** Recursive encode from AsadChangeNotifyParamEvent */
    public final synchronized void copyTo(com.lorranix.q.packet.TvPacket p) {
	// When the buffer already matches the fields, its bytes are copied as they are.
	if (upToDate) {
	    super.copyTo(p);
	    return;
	}
	// The write order mirrors parse and sizeInBytes exactly; a change to one must be made in all
	// three.
	p.writeIntLe (getInfoLevel());
	if (getInfoLevel() == 1) {
	    p.writeLongLe (getChangeId());
	    p.writeIntLe (getEvent());
	    p.writeIntLe (getOldObjectSet());
	    if (getOldObjectSet() != 0) {
		getOldObject().copyTo(p);
	    }
	    p.writeIntLe (getNewObjectSet());
	    if (getNewObjectSet() != 0) {
		getNewObject().copyTo(p);
	    }
	}
    }

    /* ------- NamedPacketSerializable ------- */

    // True if fieldName is in requested; otherwise (and with no list) the result is !included
    private final boolean isRequested(String[] requested, String fieldName, boolean included) {
        // With included false, as every call here passes, the result is true whether or not the
        // name is listed or the list is null.
        if (requested == null)
            return !included;
        for (int i = 0; i < requested.length; i++) {
            if (fieldName.equals(requested[i]))
                return true;
        }
        return !included;
    }

    public final String getTypeName() {
        return "AsadChangeNotifyParamEvent";
    }

    public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter pw) {
        writeWithNames(pw, null);
    }

    public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter pw, String[] acquiredFieldNames) {
	if (infoLevelSet && isRequested(acquiredFieldNames, "infolevel", false))
	    pw.field(32, "Uint32", "infolevel", java.lang.Integer.toString(getInfoLevel()));
	if (changeIdSet && isRequested(acquiredFieldNames, "change_id", false))
	    pw.field(64, "Uint64", "change_id", java.lang.Long.toString(getChangeId()));
	// The event is reported as the text from AsadValues.stringOfEvent rather than as a number.
	if (eventSet && isRequested(acquiredFieldNames, "event", false))
	    pw.field(32, "Uint32", "event", com.jalnotor.tta.common.asad.AsadValues.stringOfEvent(getEvent()));
	if (oldObjectSetPresent && isRequested(acquiredFieldNames, "old_object_set", false))
	    pw.field(32, "Uint32", "old_object_set", java.lang.Integer.toString(getOldObjectSet()));
	// Unlike writeTo, this tests each field's presence flag alone, without checking infoLevel or
	// the object flags.
	if (oldObjectPresent && isRequested(acquiredFieldNames, "old_object", false))
	    pw.userfield("AsadObject", "old_object", getOldObject());
	if (newObjectSetPresent && isRequested(acquiredFieldNames, "new_object_set", false))
	    pw.field(32, "Uint32", "new_object_set", java.lang.Integer.toString(getNewObjectSet()));
	if (newObjectPresent && isRequested(acquiredFieldNames, "new_object", false))
	    pw.userfield("AsadObject", "new_object", getNewObject());
    }

    @Override
    public void writeTo(final com.jalnotor.cid.genstruct.PacketWriter pw) {
	// Each check nests inside the previous one, so output stops at the first missing required
	// field with a zero-width "<NOT SET>" entry.
	if (infoLevelSet) {
	    pw.field(32, "Uint32", "infolevel", java.lang.Integer.toString(getInfoLevel()));
	    // For any other info level only the info level is reported, matching the encoding.
	    if (getInfoLevel() == 1) {
		if (changeIdSet) {
		    pw.field(64, "Uint64", "change_id", java.lang.Long.toString(getChangeId()));
		    if (eventSet) {
			pw.field(32, "Uint32", "event", com.jalnotor.tta.common.asad.AsadValues.stringOfEvent(getEvent()));
			if (oldObjectSetPresent) {
			    pw.field(32, "Uint32", "old_object_set", java.lang.Integer.toString(getOldObjectSet()));
			    // old_object is required only when its flag is nonzero; a zero flag skips it and
			    // moves on to the new-object flag.
			    if (getOldObjectSet() != 0 && !oldObjectPresent) {
				pw.field(0, "AsadObject", "old_object", "<NOT SET>");	// required if present
			    } else {
				if (getOldObjectSet() != 0) {
				    pw.userfield("AsadObject", "old_object", getOldObject());
				}
				if (newObjectSetPresent) {
				    pw.field(32, "Uint32", "new_object_set", java.lang.Integer.toString(getNewObjectSet()));
				    if (getNewObjectSet() != 0) {
					if (newObjectPresent) {
					    pw.userfield("AsadObject", "new_object", getNewObject());
					} else {
					    pw.field(0, "AsadObject", "new_object", "<NOT SET>");	// required if present
					}
				    }
				} else {
				    pw.field(0, "Uint32", "new_object_set", "<NOT SET>");	// required
				}
			    }
			} else {
			    pw.field(0, "Uint32", "old_object_set", "<NOT SET>");	// required
			}
		    } else {
			pw.field(0, "Uint32", "event", "<NOT SET>");	// required
		    }
		} else {
		    pw.field(0, "Uint64", "change_id", "<NOT SET>");	// required
		}
	    }
	} else {
	    pw.field(0, "Uint32", "infolevel", "<NOT SET>");	// required
	}
    }

}
