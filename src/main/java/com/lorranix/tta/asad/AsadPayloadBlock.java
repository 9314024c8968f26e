package com.lorranix.tta.asad;

/**
 * Packet made of a 32-bit handle, a 32-bit payload length and the payload bytes.
 */

public class AsadPayloadBlock
	extends com.lorranix.q.packet.TvPacket
	implements com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
    private int handle;
    private int payloadLength;
    private com.lorranix.q.packet.TvPacket payload = new com.lorranix.q.packet.TvPacket();

    // Utility methods
    private boolean parsed = false;
    private boolean upToDate = false;
    private boolean encoding = false;

    private void setParsed(boolean value) {
        parsed = value;
    }

    /** [Parsable<AsadPayloadBlock>]
     * Tests if Packet is valid (was parsed ok).
     * @return true if Packet is valid.
     */
    @Override
    public final boolean isValid() {
        return parsed;
    }


    /**
     * Gets value of handle
     *
     * @return handle value
     */
    public final int getHandle() {
        return handle;
    }

    /**
     * Sets value of handle
     */
    public final void setHandle(int handle) {
        this.handle = handle;
        upToDate = false;
    }


    /**
     * Gets value of payloadLength
     *
     * @return payloadLength value
     */
    public final int getPayloadLength() {
        return payloadLength;
    }

    /**
     * Sets value of payloadLength
     */
    public final void setPayloadLength(int payloadLength) {
        // Changing the length word keeps the cached size, which is 8 plus the payload's size. The
        // value is written as stored and is not taken from the payload.
        this.payloadLength = payloadLength;
        upToDate = false;
    }


    /**
     * Gets value of payload
     *
     * @return payload value
     */
    public final com.lorranix.q.packet.TvPacket getPayload() {
        return payload;
    }

    /**
     * Sets value of payload
     */
    public final void setPayload(com.lorranix.q.packet.TvPacket payload) {
        this.payload = payload;
        upToDate = false;
        // The payload's size feeds sizeInBytes, so the cached size must be dropped along with it.
        cachedSize = -1;
    }



    /** Parses an AsadPayloadBlock from p */
    public AsadPayloadBlock(com.lorranix.q.packet.TvPacket p) {
        setParsed(parse(p));
    }

    /** Recursive parse from AsadPayloadBlock */
    public final boolean parse(com.lorranix.q.packet.TvPacket p) {
        // Cleared first so that any early return leaves the block invalid, possibly with some
        // fields already read.
        setParsed(false);
        upToDate = false;
        cachedSize = -1;

	if (p.remaining() < 8) return false;	// "handle", "payloadLength"
	handle = p.readIntLe ();
	payloadLength = p.readIntLe ();

	// "payload"
	payload = new com.lorranix.q.packet.TvPacket(p, getPayloadLength());
	// The payload is cut from p at the length just read, and its own validity decides the whole
	// parse.
	if (payload.isValid() == false) return false;

	setParsed(true);
	return isValid();
    }


    /**
     * Creates an empty block that is not valid until parse succeeds; encoding uses the fields as
     * set.
     */
    public AsadPayloadBlock() {
    }

    /* ------- TvPacket ------- */

    @Override
    public final com.lorranix.q.packet.TvPacket duplicate() {
        // The result is a plain TvPacket of the encoded bytes, not an AsadPayloadBlock. getData
        // encodes first, so pending field changes are included.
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
	// encoding is raised first so that a nested asPacket during copyTo(this) returns without
	// encoding again. upToDate is set only afterwards, because copyTo with upToDate true would
	// copy this buffer onto itself instead of writing the fields.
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
	// 8 bytes for handle and payloadLength, then the payload; a 10-byte payload gives 18.
	result += 8;
	result += getPayload().sizeInBytes();
        cachedSize = result;
        return result;
    }

    /** Recursive encode from AsadPayloadBlock */
    public final synchronized void copyTo(com.lorranix.q.packet.TvPacket p) {
	if (upToDate) {
	    super.copyTo(p);
	    return;
	}
	p.writeIntLe (getHandle());
	p.writeIntLe (getPayloadLength());
	// "payload"
	getPayload().copyTo(p);
    }

}
