package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;

/**
 * A VersionedPacket is an encapsulation of the following
 * TV structure: <code>{ StringValue, int }</code>.
 * The structure contains a {@link StringValue} payload field
 * followed by an integer {@link #getMode mode} field.
 * VersionedPacket can be constructed from an empty object 
 * or from a {@link TvPacket raw network packet}.
 * VersionedPacket can be converted back into a raw network
 * packet by calling {@link #asPacket}.
 */
public class VersionedPacket 
    extends TvPacket 
    implements Parsable, Transferable2 {

    /** 
     * Parsed state of packet; set to <i>true</i> if
     * the packet was successfully parsed into a 
     * <code>VersionedPacket</code>.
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
     * Returns <i>true</i> if this VersionedPacket 
     * is in a parsed state.
     * @return <i>true</i> if this VersionedPacket 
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
        // The payload size varies, so the cached size has to be dropped along with the synced
        // state.
        cachedLength = -1;
    }

    /** 
     * Version value of the data in this packet.
     */
    private int mode;
    
    /**
     * Returns the value of the mode field.
     * @return mode
     */
    public final int getMode() {
        return mode;
    }
    
    /**
     * Sets the mode.
     * @param mode new mode value
     */
    public final void setMode(int mode) {
        this.mode = mode;
        // The mode always takes 4 bytes, so the cached size stays valid; only the encoded bytes
        // are stale.
        synced = false;
    }
    
    /**
     * Constructs a VersionedPacket from a raw network
     * packet.
     * @param p the
     * packet to be parsed into
     * a VersionedPacket.
     */
    public VersionedPacket(TvPacket p) {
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
     * packet to parse to representative Java objects.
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
        // The mode is read only if 4 bytes remain after the payload; otherwise the old mode
        // value is kept.
        if (p.remaining() < 4) {
	    return false;
	}
        mode = p.readIntLe();
	
	parsed = true;
        return isValid();
    }

    /**
     * Constructs an empty VersionedPacket without
     * any StringValue member contents. Use this constructor 
     * when performing VersionedPacket creation operations.
     */
    public VersionedPacket() {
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
	// Example: a 10-byte payload gives 14.
	length += 4;								// mode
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
	payload.copyTo(p);
	// Little-endian, after the payload.
	p.writeIntLe(mode);		// mode
    }
}
