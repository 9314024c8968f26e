/*
 * Buffers outgoing bytes and passes them to the socket's writeApplicationData in pieces of at most
 * 16384 bytes. Single-byte writes collect in a fixed buffer that is sent when it is full or on
 * flush(). Array writes first send what is buffered, so byte order is kept, and then skip the
 * buffer. When sending fails, abort() is called on the socket before the exception is rethrown.
 */
package app.tls;

import java.io.IOException;
import java.io.OutputStream;

class BufferedSocketOutputStream extends OutputStream
{
    private final static int BUFFER_SIZE = 16384;
    private final static int MAX_CHUNK_SIZE = 16384;
    private TlsSocket socket;
    private byte[] buffer;
    private int count;
    
    public BufferedSocketOutputStream(TlsSocket socket)
    {
        this.buffer = new byte[BUFFER_SIZE];
        this.count = 0;
        this.socket = socket;
    }
    
    @Override
    public synchronized void write(int b) throws IOException
    {
        // Checked on every call, so writing fails at once when the socket has no state or is
        // closed or aborted.
        if ((socket.state == null) || socket.state.closed || socket.state.aborted)
            throw new IOException("Trying to write into a closed socket");
        
        // The buffer is sent only when it is already full, so up to 16384 bytes wait here.
        if (count >= buffer.length)
            flush();
        
        buffer[count++] = (byte) b;
    }
    
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if ((socket.state == null) || socket.state.closed || socket.state.aborted)
            throw new IOException("Trying to write into a closed socket");
        
        if (count > 0)
            flush();
        
        writeChunks(b, off, len);
    }
    
    @Override
    public synchronized void flush() throws IOException
    {
        // This check runs even with an empty buffer, so flush() on a closed socket also throws.
        if ((socket.state == null) || socket.state.closed || socket.state.aborted)
            throw new IOException("Trying to write into a closed socket");
        
        if (count > 0)
        {
            writeChunks(buffer, 0, count);
            count = 0;
        }
    }
    
    private void writeChunks(byte[] b, int off, int len) throws IOException
    {
        try
        {
            while (len > 0)
            {
                // Example: len 40000 sends 16384, then 16384, then 7232 bytes; len then drops to
                // -9152 and the loop ends.
                socket.writeApplicationData(b, off, 
                                            len < MAX_CHUNK_SIZE ? len : MAX_CHUNK_SIZE);
                off += MAX_CHUNK_SIZE;
                len -= MAX_CHUNK_SIZE;
            }
        }
        catch (IOException e)
	{
            socket.abort();
            throw e;
        }
    }
}
