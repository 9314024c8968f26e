package app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>FilterInputStream</code> that contains a "push back" buffer.
 */
public class PushbackStream
	extends FilterInputStream
{
	private byte[] pushback;
	private int position;

	/**
	 * Creates a stream with the specified size of the pushback buffer.
	 * @param size The size of the pushback buffer.
	 */
	public PushbackStream(InputStream in, int size)
	{
		super(in);
		pushback = new byte[size];
		// The pushback buffer fills downward from its end. Position equal to its length means it
		// is empty.
		position = pushback.length;
	}

	/**
	 * Creates a stream with a pushback buffer of one byte.
	 */
	public PushbackStream(InputStream in)
	{
		this(in, 1);		
	}

	public boolean markSupported()
	{
		return false;
	}

	/**
	 * Reads one byte of data.
	 */
	public synchronized int read() throws IOException
	{
		if (position < pushback.length)
			return pushback[position++] & 0xff;
		return super.read();
	}

	/**
	 * Reads data into a buffer.
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		// The count of pushed-back bytes waiting to be read.
		int n = pushback.length - position;
		if (n >= len)
		{
			System.arraycopy(pushback, position, b, off, len);
			position += len;
			return len;
		}
		else
		{
			if (n > 0)
				System.arraycopy(pushback, position, b, off, n);
			position = pushback.length;
			int count = super.read(b, off + n, len - n);
			// -1 is returned only if nothing came from the pushback buffer. With 2 pushed-back
			// bytes and the source at end, this returns 2.
			return (count == -1) ? ((n == 0) ? -1 : n) : n + count;
		}
	}

	/**
	 * Returns the number of bytes available for reading without blocking.
	 */
	public int available() throws IOException
	{
		return pushback.length - position + super.available();
	}

	/**
	 * Pushes a byte into the pushback queue. If the queue is full, an <code>IOException</code>
	 * is thrown.
	 *
	 * @param b The byte to push.
	 */
	public void unread(int b) throws IOException
	{
		// Each unread byte goes just before the previous one, so the byte pushed last is read
		// first.
		if (position > 0)
			pushback[--position] = (byte)b;
		else
			throw new IOException("Not enough room in the pushback buffer");
	}
}
