package com.lorranix.tta.asad;

/**
 * Packet made of a single 32-bit actor id.
 */

public class AsadActor
	extends com.lorranix.q.packet.TvPacket
	implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
    private int actorId;
    /**
     * False until setActorId or a successful read. Both dumps show id only when this is set.
     */
    private boolean actorIdSet = false;

    // Utility methods
    private boolean parsed = false;
    private boolean upToDate = false;
    private boolean encoding = false;

    private void setParsed(boolean value) {
        parsed = value;
    }

    /** [Parsable<AsadActor>]
     * Tests if Packet is valid (was parsed ok).
     * @return true if Packet is valid.
     */
    @Override
    public final boolean isValid() {
        return parsed;
    }


    /**
     * Gets value of actorId
     *
     * @return actorId value
     */
    public final int getActorId() {
        return actorId;
    }

    /**
     * Sets value of actorId
     */
    public final void setActorId(int actorId) {
        actorIdSet = true;
        this.actorId = actorId;
        upToDate = false;
    }



    /** Parses an AsadActor from p */
    public AsadActor(com.lorranix.q.packet.TvPacket p) {
        setParsed(parse(p));
    }

    /** Recursive parse from AsadActor */
    public final boolean parse(com.lorranix.q.packet.TvPacket p) {
        setParsed(false);
        upToDate = false;
        cachedSize = -1;
        // Reset so that a failed parse cannot report an id left from an earlier read.
        actorIdSet = false;

	if (p.remaining() < 4) return false;	// "actorId"
	actorId = p.readIntLe ();
	actorIdSet = true;

	setParsed(true);
	return isValid();
    }


    public AsadActor() {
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
	// upToDate is set only after copyTo(this), because with upToDate true copyTo copies this
	// buffer onto itself rather than writing actorId.
	if (!upToDate && !encoding) {
	    encoding = true;
	    resize(sizeInBytes());
	    copyTo(this);
	    encoding = false;
	    upToDate = true;
	}
	return super.asPacket();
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
        return "AsadActor";
    }

    public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter pw) {
        writeWithNames(pw, null);
    }

    public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter pw, String[] acquiredFieldNames) {
	// The dump field is named "id", not actorId.
	if (actorIdSet && isRequested(acquiredFieldNames, "id", false))
	    pw.field(32, "Uint32", "id", java.lang.Integer.toString(getActorId()));
    }

    @Override
    public void writeTo(final com.jalnotor.cid.genstruct.PacketWriter pw) {
	if (actorIdSet) {
	    pw.field(32, "Uint32", "id", java.lang.Integer.toString(getActorId()));
	} else {
	    // A width of 0 and "<NOT SET>" mark an id that was never set or read.
	    pw.field(0, "Uint32", "id", "<NOT SET>");
	}
    }

    private int cachedSize = -1;

    /**
     * Encoded size in bytes, cached after the first computation.
     */
    public final synchronized int sizeInBytes() {
        if (cachedSize >= 0) return cachedSize;
        int result = 0;
	// Fixed at 4 bytes, so setActorId keeps the cached size.
	result += 4;
        cachedSize = result;
        return result;
    }

    /** Recursive encode from AsadActor */
    public final synchronized void copyTo(com.lorranix.q.packet.TvPacket p) {
	if (upToDate) {
	    super.copyTo(p);
	    return;
	}
	p.writeIntLe (getActorId());
    }

}
