/*
 * Frames a payload behind a one-byte content type and a fixed version of 3.0, both when writing
 * and when reading; decoding rejects any other version.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.TlsUtils;

class Record implements DerEncodable
{
    int type;
    TlsRecord payload;
    private SessionState2 context;
    
    Record(
        SessionState2   context)
    {
        this.context = context;
        payload = new TlsRecord(this.context);
    }
    
    public void encode(
        OutputStream    o)
        throws IOException
    {
        o.write(this.type);
        // Version 3.0
        o.write(3);
        o.write(0);
        payload.encode(o);
    }
    
    public void decode(
        InputStream     i)
        throws IOException
    {
        this.type = i.read();
        // A type of -1 means the stream ended before a record began, which is reported as
        // ProxyException rather than a plain IOException.
        if (type == -1)
            throw new ProxyException("End of input");
        if (i.read() != 3)
            throw new IOException("Invalid version or end of input");
        if (i.read() != 0)
            throw new IOException("Invalid version or end of input");
        
        // The type must be set first so that the payload decodes according to it.
        payload.setContentType(type);
        payload.decode(i);
    }
    
    public int encodedLength()
    {
        // Counts the type byte and two version bytes ahead of the payload's own length.
        return 2 + 1 + payload.encodedLength();
    }
    
    public String toString()
    {
        return "Type " + HandshakeType.getName(type) + ", " +
               "contents= " + TlsUtils.toHexString(payload.buffer, 
                payload.bufferOffset, payload.length);
    }
}
