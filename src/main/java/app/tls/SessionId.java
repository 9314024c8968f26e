package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import app.DerEncodable;
import app.Digest;
import app.RandomSource;
import app.TlsUtils;

/**
 * A structure representing a Session ID during the handshake.
 */
class SessionId implements DerEncodable, Serializable
{
    byte[] bytes;
    
    /**
     * Create an empty Session ID.
     */
    public SessionId()
    {
        this.bytes = new byte[0];
    }
    
    /**
     * Create a new 32-byte Session ID from the current time and random data.
     * 
     * @param   r The source of randomness to be used to populate random values.
     */
    public SessionId(
        RandomSource    r)
    {
        bytes = new byte[32];
        System.arraycopy(TlsUtils.intToBytes((int)(System.currentTimeMillis() / 1000)), 
                         0, bytes, 0, 4);
        byte[] random = new byte[28];
        r.nextBytes(random);
        System.arraycopy(random, 0, bytes, 4, 28);
    }

    /**
     * Create a session ID with a given byte array.
     * 
     * @param   bytes The data for the session ID.
     */
    public SessionId(
        byte[]  bytes)
    {
        this.bytes = bytes;
    }

    public void encode(
        OutputStream    o) 
        throws IOException
    {
        o.write((byte)bytes.length);
        o.write(bytes);
    }
    
    public void decode(
        InputStream     i) 
        throws IOException
    {
        int length = TlsUtils.readUint8(i) & 0xff;
        if (length > 32)
            throw new IOException("Session ID too long: " + length);
        bytes = new byte[length];
        TlsUtils.readFully(bytes, i);
    }
    
    public int encodedLength()
    {
        return 1 + bytes.length; 
    }
    
    public String toString()
    {
        return "Length = " + bytes.length + " " + TlsUtils.toHexString(bytes);
    }
    
    public boolean equals(Object o)
    {
        if (!(o instanceof SessionId))
            return false;
        else
            return Digest.arraysEqual(bytes, ((SessionId)o).bytes); 
    }
    
    public int hashCode()
    {
        int result = 0;
        for (int i = 0; i < bytes.length; i++)
            result = TlsUtils.rotateLeft(result, 8) ^ bytes[i];
        return result;
    }
}
