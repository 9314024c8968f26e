package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Encapsulates a composite TV structure consisting of { <code>long</code>,
 * <code>long</code>, <code>long</code> } values.
 * TripleLongPacket can be constructed from an empty object or from a
 * {@link TvPacket raw network packet}. TripleLongPacket can also be converted
 * back into a raw network packet by calling {@link #asPacket}.
 */
public class TripleLongPacket extends TvPacket implements 
        Parsable, Transferable2 {

    /** 
     * Parsed state of packet; set to <i>true</i> if
     * the packet was successfully parsed into a 
     * <code>TripleLongPacket</code>.
     */
    private boolean parsed;
    
    /** 
     * Stores the state of synchronization between member fields
     * and the representative <code>TvPacket</code>. Is set to <i>true</i> 
     * once the abstract TvPacket representation in <code>super</code>
     * has been updated with any changes to the member fields.
     */
    private boolean synced;
        
    /** Indicates that {@link #asPacket} is active, i.e. synced
     * status is being changed to <i>true</i> */
    private boolean syncing;
    
    /** 
     * Cached size in bytes; a value below 0 means that
     * the size has not been computed yet.
     */
    private int cachedLength;
        
    /**
     * Set the parsed state to the specified value.
     * @param state <i>true</i> if this object has been
     * successfully parsed, <i>false</i> otherwise.
     */
    private void setParsed(boolean state) {
        // Also set directly inside parse.
        parsed = state;
    }
    
    /**
     * Returns <i>true</i> if this TripleLongPacket 
     * is in a parsed state.
     * @return <i>true</i> if this TripleLongPacket 
     * is in a parsed state;
     * <i>false</i> otherwise.
     * @see Parsable
     */
    public final boolean isValid() {
        return parsed;
    }
    
    /**
     * first numeric value
     */
    private long firstLong;
    
    /**
     * Returns the first long value.
     * @return the first long value.
     */
    public final long getFirstLong() {
	return firstLong;
    }
    
    /**
     * Sets the first long value.
     * @param firstLong the new first long value.
     */
    public final void setFirstLong(long firstLong) {
        this.firstLong = firstLong;
        // The size is always 24 bytes, so only the synced state is reset, never the cached size.
        synced = false;
    }

    /** 
     * second numeric value.
     */
    private long secondLong;
    
    /**
     * Returns the second long value.
     * @return the second long value.
     */
    public final long getSecondLong() {
        return secondLong;
    }
    
    /**
     * Sets the second long value.
     * @param secondLong the new second long value.
     */
    public final void setSecondLong(long secondLong) {
        this.secondLong = secondLong;
        synced = false;
    }

    /**
     * third numeric value
     */
    private long thirdLong;
    
    /**
     * Returns the third long value.
     * @return the third long value.
     */
    public final long getThirdLong() {
	return thirdLong;
    }
    
    /**
     * Sets the third long value.
     * @param thirdLong the new third long value.
     */
    public final void setThirdLong(long thirdLong) {
        this.thirdLong = thirdLong;
        synced = false;
    }
    /**
     * Constructs a TripleLongPacket from a raw network
     * packet.
     * @param p the packet to be parsed into a TripleLongPacket.
     */
    public TripleLongPacket(TvPacket p) {
	parsed = false;
	synced = false;
	syncing = false;
        cachedLength = -1;
	// Calls parse, which already sets the parsed state; setParsed simply stores the same result
	// again.
	setParsed(parse(p));
    }
    
    /**
     * Constructs an empty TripleLongPacket. Use this constructor 
     * when performing TripleLongPacket creation operations.
     */
    public TripleLongPacket() {
        this.parsed = false;
	this.synced = false;
	syncing = false;
        // The three values start at 0, so the empty packet encodes as 24 bytes of zero longs.
        cachedLength = -1;
    }

    /**
     * Parses a packet's data into this object.
     *
     * Upon return, the object state will either be that of a parsed object,
     * or that of a valid but uninitialised object.
     * 
     * @param packet to be parsed into representative objects.
     * @return true if the packet was successfully parsed; false otherwise.

     * @see Parsable#parse
     */
    public final boolean parse(TvPacket packet) {

        setParsed(false);
	synced = false;
        cachedLength = -1;

        // Fewer than 24 bytes fails before anything is read, and the three fields keep whatever
        // values they had.
        if (packet.remaining() < 24) { /* Must have three 8-byte long values */
            return false;
        }

        /* Read the contents of the packet */
        this.firstLong = packet.readLongLe();
        this.secondLong = packet.readLongLe();
        this.thirdLong = packet.readLongLe();
	
	parsed = true;
        return isValid();
    }

    /**
     * Returns a copy of this object's contents as a raw
     * packet.
     * @return a copy of this object's contents.
     * @see Transferable2
     */
    public final TvPacket duplicate() {
	// Goes through getData so that the copy holds the current field values, not stale bytes.
	return new TvPacket(this.getData());
    }

    /**
     * Returns this object's contents as a raw packet, and also updates any
     * state information that depends on externally valid object contents.
     *
     * @return this object's contents
     * @see Transferable2
     */
    public synchronized final TvPacket asPacket() {
        if (!synced && !syncing) {
            syncing = true;
	    // Order matters. The buffer is sized first, then the fields are written into it, and only
	    // then is synced set. If synced were set before copyTo, copyTo would copy the old buffer
	    // back into itself. The syncing flag stops a nested asPacket call from starting a second
	    // write.
	    resize(sizeInBytes());
	    copyTo(this);
	    syncing = false;
	    synced = true;
	}
 	return super.asPacket();
    }

    /**
     * Returns this packet's data bytes.
     *
     * @return the packet's data bytes.
     * @see Transferable2
     */
    public final byte[] getData() {
	asPacket();	// ensure sync
	return super.getData();
    }
    
    /**
     * Returns the number of bytes required to store this object's contents in
     * external form.
     *
     * @return the number of bytes required to store this object's contents.
     * @see Transferable2
     */    
    public synchronized final int sizeInBytes() {
	if (cachedLength >= 0) {
	    return cachedLength;
	}
	int length = 0;
	// Fixed size: 3 × 8 = 24, whatever the values.
	length += 24;			/* Three 8-byte long values */
	cachedLength = length;
	return length;
    }

    /**
     * Copies this object's contents to the specified packet.
     *
     * @param packet the TvPacket to which this object should copy its contents.
     * @see Transferable2
     */
    public synchronized final void copyTo(TvPacket packet) {
        // Once synced, the buffered bytes are copied as they are, without encoding again.
        if (synced) {
            super.copyTo(packet);
            return;
        }
        /* Write the object fields */
        packet.writeLongLe(firstLong);
        packet.writeLongLe(secondLong);
        packet.writeLongLe(thirdLong);
    }
}
