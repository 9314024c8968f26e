/*
 * Holds a major and minor version number, defaulting to 3.0, and reads or writes them as two
 * single bytes; toString gives "major.minor".
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.TlsUtils;

class ProtocolVersion implements DerEncodable
{
    public int major;
    public int minor;
    
    public ProtocolVersion(
        int major,
        int minor)
    {
        this.major = major;
        this.minor = minor;
    }
    
    // Defaults to version 3.0
    public ProtocolVersion()
    {
        this(3, 0);
    }
    
    public void encode(
        OutputStream    o)
        throws IOException
    {
        // OutputStream.write keeps only the low 8 bits, so values above 255 do not survive
        // encoding.
        o.write(major);
        o.write(minor);
    }
    
    public void decode(
        InputStream     i)
        throws IOException
    {
        this.major = TlsUtils.readUint8(i);
        this.minor = TlsUtils.readUint8(i);
    }
    
    public int encodedLength()
    {
        return 2;
    }
    
    public String toString()
    {
        return String.valueOf(major) + "." + minor;
    }
}
