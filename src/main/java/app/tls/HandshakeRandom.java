package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import app.DerEncodable;
import app.RandomSource;
import app.TlsUtils;

/**
 * A random value to be used during the handshake. This consists of a 4-byte 
 * GMT time and 28 bytes of random data.
 */
class HandshakeRandom implements DerEncodable
{
    private int gmtUnixTime;
    private byte[] randomBytes = new byte[28];
    
    /**
     * Create an empty 0 initialised handshake random.
     */
    public HandshakeRandom()
    {
        this(null);
    }
    
    /**
     * Create a new handshake random.
     * 
     * @param   r The source of randomness to be used to populate random values.
     *        if null, a blank random is returned.
     */
    public HandshakeRandom(
        RandomSource    r)
    {
        if (r != null)
        {
            gmtUnixTime = (int)(new Date().getTime() / 1000);
            r.nextBytes(randomBytes);
        }
    }

    public void encode(
        OutputStream    o) 
        throws IOException
    {
        TlsUtils.writeUint32(gmtUnixTime, o); 
        o.write(randomBytes);
    }
    
    public void decode(
        InputStream     i) 
        throws IOException
    {
        this.gmtUnixTime = TlsUtils.readUint32(i);
        TlsUtils.readFully(this.randomBytes, i);
    }
    
    public int encodedLength()
    {
        return 4 + randomBytes.length;
    }
    
    public String toString()
    {
        try
        {
            return "Date = " + new Date(((long) gmtUnixTime) * 1000) + ", " +
                   "randomBytes = " + TlsUtils.toHexString(randomBytes);
        }
        catch (java.lang.Exception ex)
        {
            return "Date = " + gmtUnixTime + ", " +
                   "randomBytes =" + TlsUtils.toHexString(randomBytes);
        }
    }
}
