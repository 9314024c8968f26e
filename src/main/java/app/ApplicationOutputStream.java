package app;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that feeds everything written through it into a digest.
 */
public class ApplicationOutputStream extends FilterOutputStream
{
	private Digest digest;

	public ApplicationOutputStream(OutputStream out, Digest digest)
	{
		super(out);
		this.digest = digest;
	}

	public void write(int b) throws IOException
	{
		this.digest.update((byte) b);
		this.out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		this.digest.update(b, off, len);
		this.out.write(b, off, len);
	}

	/**
	 * Finishes the digest and returns its value.
	 */
	public byte[] finish()
	{
		this.digest.finish();
		return this.digest.digest;
	}

	public Digest getDigest()
	{
		return this.digest;
	}
}
