package com.lorranix.q.packet;

//
// public interface Parsable
//
// The 'Parsable' interface defines the essential 'parse' operation that
//  decodes enough of the supplied 'packet' to decide whether this datatype
//  can be successfully extracted from it.  All parsed objects must also
//  provide a way for other code to determine whether the parsing was
//  successful.
//
// public interface Transferable2
//
// The 'Transferable2' interface defines the essential 'copyTo' operation
//  that inserts a representation of this datatype into a given packet.
//
public interface Parsable {

    /** Attempt to parse out the object from 'packet', and return
     * 'true' if successful. */
    public boolean parse(TvPacket packet);

    /** Return 'true' just in case the previous call to 'parse' was successful. */
    public boolean isValid();
}
