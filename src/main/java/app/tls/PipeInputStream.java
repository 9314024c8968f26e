/*
 * Buffers incoming bytes for one content type of a TlsSocket and serves them as an InputStream.
 * Readers loop on socket.readRecord until the buffer holds bytes or the socket state is closed or
 * aborted, then return -1 if nothing arrived. Any IOException while reading aborts the whole
 * socket before it is rethrown.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;

class PipeInputStream extends InputStream
{
    private TlsSocket socket;
    private byte[] buffer;
    private int readPos;
    private int count;
    private int contentType;
    
    public PipeInputStream(
        TlsSocket   socket,
        int         contentType)
    {
        this.socket = socket;
        this.count = 0;
        this.readPos = 0;
        this.buffer = new byte[256];
        this.contentType = contentType;
    }
    
    public synchronized int read(
        byte[]    buf,
        int           off,
        int           len) 
        throws IOException
    {
        try
        {
            while (count == 0 && !socket.state.closed && !socket.state.aborted)
                socket.readRecord();
            
            if (count == 0 && (socket.state.closed || socket.state.aborted))
                return -1;

            // Returns at most what is buffered, so a read may yield fewer bytes than asked even
            // when more records follow.
            if (len > count)
                len = count;
            System.arraycopy(buffer, readPos, buf, off, len);
            readPos += len;
            count -= len;

            return len;
        }
        catch (IOException ex)
        {
            socket.abort();
            throw ex;
        }
    }
    
    public synchronized int read() 
        throws IOException
    {
        try
        {
            while (count == 0 && !socket.state.closed && !socket.state.aborted)
                socket.readRecord();
            if (count == 0  && (socket.state.closed || socket.state.aborted))
                return -1;
            
            readPos++;
            count--;
            return buffer[readPos - 1] & 0xff;
        }
        catch (IOException ex)
        {
            socket.abort();
            throw ex;
        }
    }
    
    public synchronized int available()
        throws IOException
    {
        return count;
    }
    
    synchronized void fill(
        byte[]  buf,
        int         off,
        int         len)
    {
        byte[] old = buffer;
        int newCount = count + len;
        // With 50 unread bytes at readPos 100 and 300 new ones, the 256-byte buffer is replaced by
        // a 350-byte one; unread bytes always move to the front and readPos resets to 0.
        if (buffer.length < newCount)
            buffer = new byte[newCount];
        if (count != 0)
            System.arraycopy(old, readPos, buffer, 0, count);
        System.arraycopy(buf, off, buffer, count, len);
        readPos = 0;
        count = newCount;
    }
}
