package app;

import java.io.IOException;
import java.io.InputStream;

/**
 * A superclass of MD5 and SHA-1.
 */
public abstract class Digest
{
	private int bufferLength;

	public byte[] digest;

	public Digest()
	{
		// reset runs before subclass field initializers, so a subclass reset must cope with unset
		// fields, as Hmac's null check does.
		reset();
	}

	/**
	 * Reset.
	 */
	public abstract void reset();

	/**
	 * Update with a byte.
	 */
	public abstract void update(byte b);

	/**
	 * Update with a boolean.
 	 */
	public synchronized void update(boolean b)
	{
		if (b)
			update((byte)1);
		else
			update((byte)0);
	}

	/**
	 * Update with a short.
 	 */
	public synchronized void update(short i)
	{
		update(TlsUtils.shortToBytes(i));
	}

	/**
	 * Update with an int.
 	 */
	public synchronized void update(int i)
	{
		update(TlsUtils.intToBytes(i));
	}

	/**
	 * Update with a long.
 	 */
	public synchronized void update(long l)
	{
		update(TlsUtils.longToBytes(l));
	}

	/**
	 * Update with a byte array.
 	 */
	public synchronized void update(byte[] b, int offset, int length)
	{
		// Every bulk update ends in update(byte), so a subclass only needs that method.
		for (int i = offset; i < offset + length; i++)
			update(b[i]);
	}

	/**
	 * Update with a byte array.
 	 */
	public synchronized void update(byte[] b)
	{
		update(b, 0, b.length);
	}

	/**
	 * Update with a short array.
 	 */
	public synchronized void update(short[] s)
	{
		// Two bytes per short: 3 shorts hash 6 bytes. The int and long versions use 4 and 8 bytes
		// per element.
		byte[] b = new byte[s.length << 1];
		TlsUtils.shortsToBytes(s, b);
		update(b);
	}

	/**
	 * Update with an int array.
 	 */
	public synchronized void update(int[] i)
	{
		byte[] b = new byte[i.length << 2];
		TlsUtils.intsToBytes(i, b);
		update(b);
	}

	/**
	 * Update with a long array.
 	 */
	public synchronized void update(long[] l)
	{
		byte[] b = new byte[l.length << 3];
		TlsUtils.longsToBytes(l, b);
		update(b);
	}

	/**
	 * Update with a string.
	 */
	public void update(String s)
	{
		// Two bytes per char, so "ab" hashes 4 bytes, where updateAscii hashes 2.
		char[] chars = new char[s.length()];
		byte[] bytes = new byte[chars.length << 1];
		s.getChars(0, chars.length, chars, 0);
		TlsUtils.charsToBytes(chars, bytes);
		update(bytes);
	}

	/**
	 * Update with the low-order bytes of a string.
	 */
	public void updateAscii(String s)
	{
		// Chars above 255 lose their high byte.
		for (int i = 0; i < s.length(); i++)
			update((byte)s.charAt(i));
	}

	/**
	 * Update with all of a stream.
	 */
	public void update(InputStream in)
		throws IOException
	{
		byte[] buf = new byte[4096];
		int n;
		// Reads until end of stream; the stream is not closed.
		while ((n = in.read(buf)) != -1)
			update(buf, 0, n);
	}

	/**
	 * Put the final hash into the <code>digest</code> field.
	 */
	public abstract void finish();

	/**
	 * Updates from a byte array, then finishes.
	 */
	public void hashFrom(byte[] b)
	{
		// Earlier input is discarded before hashing b.
		reset();
		update(b);
		finish();
	}

	/**
	 * Compares two byte arrays.
	 */
	public static boolean arraysEqual(byte[] a, byte[] b)
	{
		// The same reference, including both null, matches. A single null throws
		// NullPointerException.
		if (a == b)
			return true;
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/**
	 * Tests if the digest matches the specified input.
	 *
	 * @return <code>true</code> if the digest of the object equals <code>b</code>.
	 */
	public boolean matches(byte[] b)
	{
		return arraysEqual(digest, b);
	}

	/**
	 * Returns a textual representation of the algorithm.
	 */
	public abstract String getAlgorithmName();

	public String toString()
	{
		// Before finish, digest is null and only the name is shown.
		return getAlgorithmName() + (digest != null ? " " + TlsUtils.toHexString(digest) : "");
	}

	/**
	 * Clones this <code>Digest</code> object.
	 */
	public abstract Object clone();

	protected abstract DigestState saveState();

	protected abstract void restoreState(DigestState state);
}
