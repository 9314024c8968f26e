package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * A PayloadTripleLongPacket is an encapsulation of the following
 * TV structure: <code>{ StringValue, long, long, long }</code>.
 * The structure contains a {@link StringValue} payload field and
 * three numeric values.
 * PayloadTripleLongPacket can be constructed from an empty object 
 * or from a {@link TvPacket raw network packet}.
 * PayloadTripleLongPacket can be converted back into a raw network
 * packet by calling {@link #asPacket}.
 */
public class PayloadTripleLongPacket 
    extends TvPacket 
    implements Parsable, Transferable2 {

    /** 
     * Parsed state of packet; set to <i>true</i> if
     * the packet was successfully parsed into a 
     * <code>PayloadTripleLongPacket</code>.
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
     * Returns <i>true</i> if this PayloadTripleLongPacket 
     * is in a parsed state.
     * @return <i>true</i> if this PayloadTripleLongPacket 
     * is in a parsed state;
     * <i>false</i> otherwise.
     * @see Parsable
     */
    public final boolean isValid() {
        return parsed;
    }
    
    /**
     * Payload of this packet.
     */
    private StringValue payload;
    
    /**
     * Returns the payload.
     * @return the payload.
     */
    public final StringValue getPayload() {
	// Returns the live object. Changing it directly does not reset the synced state or the cached
	// size.
	return payload;
    }
    
    /**
     * Sets the payload.
     * @param payload the new payload
     */
    public final void setPayload(StringValue payload) {
        this.payload = payload;
        synced = false;
        // The payload size varies, so the cached size is dropped as well as the synced state.
        cachedLength = -1;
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
        // Each long always takes 8 bytes, so the setters for the longs reset only the synced
        // state.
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
     * Constructs a PayloadTripleLongPacket from a raw network
     * packet.
     * @param p the packet to be parsed into
     * a PayloadTripleLongPacket.
     */
    public PayloadTripleLongPacket(TvPacket p) {
	parsed = false;
	synced = false;
	syncing = false;
	payload = new StringValue();
        cachedLength = -1;
	// Calls parse, which already sets the parsed state; setParsed simply stores the same result
	// again.
	setParsed(parse(p));
    }
    
    /**
     * Parses a packet's data into this object, overwriting any
     * existing information.
     * @param p the 
     * packet to parse to representative objects.
     * @return <i>true</i> if the packet is parsed,
     *  <i>false</i> otherwise.
     * @see Parsable
     */
    public final boolean parse(TvPacket p) {

        setParsed(false);
	synced = false;
        cachedLength = -1;

        // Replaced before validation, so a failed parse still leaves the new payload in place.
        payload = new StringValue(p);
        if (!payload.isValid()) {
	    return false;
	}
        // All three longs must fit after the payload, or none is read and the old values stay.
        if (p.remaining() < 24) { /* Must have three 8 byte long values */
	    return false;
	}
        // Read in field order, each as an 8-byte little-endian long.
        firstLong = p.readLongLe();
        secondLong = p.readLongLe();
        thirdLong = p.readLongLe();
	
	parsed = true;
        return isValid();
    }

    /**
     * Constructs an empty, initialised  PayloadTripleLongPacket.  Use this constructor
     * when performing PayloadTripleLongPacket creation operations.
     */
    public PayloadTripleLongPacket() {
        this.parsed = false;
	this.synced = false;
	syncing = false;
	payload = new StringValue();
        cachedLength = -1;
    }

    /**
     * Returns a copy of this object's contents as a raw
     * packet.
     * @return a copy of this object's contents as a 
     * packet.
     * @see Transferable2
     */
    public final TvPacket duplicate() {
	// Goes through getData so that the copy holds the current field values, not stale bytes.
	return new TvPacket(this.getData());
    }

    /**
     * Returns this object's contents as a raw
     * packet, and also updates any state information
     * that depends on externally valid object contents.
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
     * @return the packet's data bytes.
     */
    public final byte[] getData() {
	asPacket();	// ensure sync
	return super.getData();
    }
    
    /**
     * Returns the number of bytes required to store 
     * this object's contents
     * in external form.
     * @return the number of bytes required to store 
     * this object's contents.
     * @see Transferable2
     */    
    public synchronized final int sizeInBytes() {
	if (cachedLength >= 0) {
	    return cachedLength;
	}
	int length = 0;
	length += payload.sizeInBytes();	// dynamic
	// Example: a 6-byte payload gives 6 + 24 = 30.
	length +=  24;				/* Must have three 8 byte long values */
	cachedLength = length;
	return length;
    }

    /**
     * Copies this object's contents to the specified
     * packet.
     * @param p the
     * {@link TvPacket}
     * to which this object should copy its contents.
     * @see Transferable2
     */
    public synchronized final void copyTo(TvPacket p) {
        // Once synced, the buffered bytes are copied as they are, without encoding again.
        if (synced) {
            super.copyTo(p);
            return;
        }
 	// Payload first, then the three longs in the order parse reads them.
 	payload.copyTo(p);
	p.writeLongLe(firstLong);		/* Must have three 8 byte long values */
	p.writeLongLe(secondLong);		/* Must have three 8 byte long values */
	p.writeLongLe(thirdLong);		/* Must have three 8 byte long values */
    }
}
