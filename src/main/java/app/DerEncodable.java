package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object with a binary (DER or SSL wire) encoding.
 */
public interface DerEncodable
{
	/**
	 * Writes the encoding of this object.
	 */
	public void encode(OutputStream out) throws IOException;

	/**
	 * Reads this object from its encoding.
	 */
	public void decode(InputStream in) throws IOException;

	/**
	 * Returns the number of bytes that encode() writes.
	 */
	public int encodedLength();
}
