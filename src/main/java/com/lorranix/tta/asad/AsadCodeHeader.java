package com.lorranix.tta.asad;

/**
 * Packet made of a single 32-bit length.
 */

public class AsadCodeHeader
	extends com.lorranix.q.packet.TvPacket
	implements com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
    private int length;

    // Utility methods
    private boolean parsed = false;
    private boolean upToDate = false;
    private boolean encoding = false;

    private void setParsed(boolean value) {
        parsed = value;
    }

    /** [Parsable<AsadCodeHeader>]
     * Tests if Packet is valid (was parsed ok).
     * @return true if Packet is valid.
     */
    @Override
    public final boolean isValid() {
        return parsed;
    }


    /**
     * Gets value of length
     *
     * @return length value
     */
    public final int getLength() {
        return length;
    }

    /**
     * Sets value of length
     */
    public final void setLength(int length) {
        this.length = length;
        upToDate = false;
    }



    /** Parses an AsadCodeHeader from p */
    public AsadCodeHeader(com.lorranix.q.packet.TvPacket p) {
        setParsed(parse(p));
    }

    /** Recursive parse from AsadCodeHeader */
    public final boolean parse(com.lorranix.q.packet.TvPacket p) {
        // Cleared first so that a short packet leaves the header invalid.
        setParsed(false);
        upToDate = false;
        cachedSize = -1;

	// With fewer than 4 bytes nothing is read, and length keeps its previous value.
	if (p.remaining() < 4) return false;	// "length"
	length = p.readIntLe ();

	setParsed(true);
	return isValid();
    }


    public AsadCodeHeader() {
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
	// upToDate must stay false until copyTo(this) has run; otherwise copyTo would copy the buffer
	// onto itself. encoding blocks a nested re-encode.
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
	// Always 4, so setLength never needs to drop the cached size.
	result += 4;
        cachedSize = result;
        return result;
    }

    /** Recursive encode from AsadCodeHeader */
    public final synchronized void copyTo(com.lorranix.q.packet.TvPacket p) {
	if (upToDate) {
	    super.copyTo(p);
	    return;
	}
	p.writeIntLe (getLength());
    }

}
