package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * Encapsulates a composite TV structure consisting of { <code>int</code>,
 * <code>int</code>, <code>int</code>, <code>int</code>, <code>int</code>, nested}
 * values.
 * FiveIntPacket can be constructed from an empty object or from a
 * {@link TvPacket raw network packet}. FiveIntPacket can also be converted
 * back into a raw network packet by calling {@link #asPacket}.
 */
public class FiveIntPacket extends TvPacket implements 
        Parsable, Transferable2 {

    /** 
     * Parsed state of packet; set to <i>true</i> if
     * the packet was successfully parsed into a 
     * <code>FiveIntPacket</code>.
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
        parsed = state;
    }
    
    /**
     * Returns <i>true</i> if this FiveIntPacket 
     * is in a parsed state.
     * @return <i>true</i> if this FiveIntPacket 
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
    private int first;
    
    /**
     * Returns the first int value.
     * @return the first int value.
     */
    public final int getFirst() {
	return first;
    }
    
    /**
     * Sets the first int value.
     * @param first the new first int value.
     */
    public final void setFirst(int first) {
        this.first = first;
        synced = false;
    }

    /** 
     * second numeric value.
     */
    private int second;
    
    /**
     * Returns the second int value.
     * @return the second int value.
     */
    public final int getSecond() {
        return second;
    }
    
    /**
     * Sets the second int value.
     * @param second the new second int value.
     */
    public final void setSecond(int second) {
        this.second = second;
        synced = false;
    }

    /**
     * third numeric value
     */
    private int third;
    
    /**
     * Returns the third int value.
     * @return the third int value.
     */
    public final int getThird() {
	return third;
    }
    
    /**
     * Sets the third int value.
     * @param third the new third int value.
     */
    public final void setThird(int third) {
        this.third = third;
        synced = false;
    }
    
    /**
     * fourth numeric value
     */
    private int fourth;
    
    /**
     * Returns the fourth int value.
     * @return the fourth int value.
     */
    public final int getFourth() {
	return fourth;
    }
    
    /**
     * Sets the fourth int value.
     * @param fourth the new fourth int value.
     */
    public final void setFourth(int fourth) {
        this.fourth = fourth;
        synced = false;
    }
    
    /**
     * fifth numeric value
     */
    private int fifth;
    
    /**
     * Returns the fifth int value.
     * @return the fifth int value.
     */
    public final int getFifth() {
	return fifth;
    }
    
    /**
     * Sets the fifth int value.
     * @param fifth the new fifth int value.
     */
    public final void setFifth(int fifth) {
        this.fifth = fifth;
        synced = false;
    }
    
    /** 
     * nested packet.
     */
    private TvPacket nested = new TvPacket();
    
    /**
     * Returns the nested packet.
     * @return the nested packet.
     */
    public final TvPacket getNested() {
        // Returns the live packet. Changing it directly does not reset the synced state or the
        // cached size.
        return this.nested;
    }
    
    /**
     * Sets the nested packet.
     * @param nested the new nested packet.
     */
    public final void setNested(TvPacket nested) {
        this.nested = nested;
        synced = false;
        // The nested packet's size varies, so the cached size is dropped as well as the synced
        // state.
        cachedLength = -1;
    }
    
    /**
     * Constructs a FiveIntPacket from a raw network
     * packet.
     * @param p the packet to be parsed into a FiveIntPacket.
     */
    public FiveIntPacket(TvPacket p) {
	parsed = false;
	synced = false;
	syncing = false;
        cachedLength = -1;
	// Calls parse, which already sets the parsed state; setParsed simply stores the same result
	// again.
	setParsed(parse(p));
    }
    
    /**
     * Constructs an empty FiveIntPacket.  Use this constructor
     * when performing FiveIntPacket creation operations.
     */
    public FiveIntPacket() {
        this.parsed = false;
	this.synced = false;
	syncing = false;
        // The five ints start at 0 and the nested packet starts as a new empty TvPacket.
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
     *
     * @see Parsable#parse
     */
    public final boolean parse(TvPacket packet) {

        setParsed(false);
	synced = false;
        cachedLength = -1;

        // All five ints (5 × 4 = 20 bytes) must be present before any is read; otherwise every
        // field, the nested packet included, keeps its old value.
        if (packet.remaining() < 20) {
	    return false;
	}
        first = packet.readIntLe();
        second = packet.readIntLe();
        third = packet.readIntLe();
        fourth = packet.readIntLe();
        fifth = packet.readIntLe();
        
        // Built from the source packet after the five ints have been read. If it reports itself
        // invalid the parse fails, but the ints are already overwritten.
        nested = new TvPacket(packet);
        if (!nested.isValid()) {
	    return false;
	}
	
	parsed = true;
        return isValid();
    }

    /**
     * Returns a copy of this object's contents as a raw packet.
     *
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
	length +=  20;	        /* five 4 byte int values */
        // Example: a nested packet of 12 bytes gives 20 + 12 = 32.
        length += this.getNested().sizeInBytes();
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
        // The ints are written little-endian in field order, and the nested packet's bytes follow
        // last, matching parse.
        packet.writeIntLe(first);
	packet.writeIntLe(second);
	packet.writeIntLe(third);
        packet.writeIntLe(fourth);
        packet.writeIntLe(fifth);
        this.getNested().copyTo(packet);
    }
}
