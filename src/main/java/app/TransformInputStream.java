package app;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream implementing a block encoding or decoding filter. If
 * the source stream provides fewer than the needed number of bytes,
 * it will be patiently waited for.
 *
 * The concrete transformation is described by a PixelSource object.
 */
public class TransformInputStream
	extends FilterInputStream
{
	/**
	 * Mode values for setMode; any value other than DECODE encodes.
	 */
	public static final int ENCODE = 0;
	public static final int DECODE = 1;

	protected PixelSource transform;
	protected byte[] buffer;
	protected int position;
	protected int mode;

	public TransformInputStream(InputStream in, PixelSource c)
	{
		super(in);
		transform = c;
		buffer = new byte[transform.blockSize()];
		// Position equal to the block size marks the buffer as empty, so the first read fills a
		// new block.
		position = transform.blockSize();
		mode = ENCODE;
	}

	public PixelSource getTransform()
	{
		return transform;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Reads the next transformed byte.
	 *
	 * @return The next byte as a positive integer between 0 and 255, or -1 on end of stream.
	 */
	public synchronized int read() throws IOException
	{
		int n;
		byte[] out;

		if (position < transform.blockSize())
		{
			// Unread data left
			return buffer[position++] & 0xff;
		}
		else
		{
			// Fill buffer with a new block
			out = new byte[transform.blockSize()];
			// A whole block is read before anything is returned; if the source ends partway
			// through, the bytes already read are dropped and -1 is returned.
			for (n = 0; n < transform.blockSize(); n++)
			{
				int b = in.read();
				if (b == -1)
					return -1;
				out[n] = (byte)b;
			}
			try
			{
				if (mode == DECODE)
					buffer = transform.decode(out);
				else
					buffer = transform.encode(out);
				position = 0;
			}
			catch (CipherException e)
			{
				// The transform's failure is rethrown as IOException because read may only throw
				// IOException.
				throw new IOException(e.toString());
			}
			return buffer[position++] & 0xff;
		}
	}

	/**
	 * Reads up to n transformed bytes into <code>b</code>.
	 *
	 * @param n The maximum number of bytes to read.
	 * @return The number of bytes read, or -1 on end of stream.
	 */
	public int read(byte[] b, int off, int n) throws IOException
	{
		int i;

		for (i = 0; i < n; i++)
		{
			int x = read();
			if (x == -1)
				break;
			b[off + i] = (byte)x;
		}
		return (i == 0 && n > 0) ? -1 : i;
	}

	/**
	 * Returns the number of bytes available before the next <code>read</code>
	 * will block.
	 */
	public synchronized int available() throws IOException
	{
		int ba = transform.blockSize();
		// Only whole blocks from the source are counted. With block size 8, position 5 and 20
		// source bytes available, this gives 3 + 16 = 19.
		return (ba - position) + (in.available() / ba) * ba;
	}
}
