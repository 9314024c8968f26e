package app;

import java.io.Serializable;

/**
 * A type of key that can be represented by encoded output.
 */
public interface EncodedKey
	extends Serializable
{
	/**
	 * Returns the algorithm used by this key.
	 */
	public String algorithm();

	/**
	 * Returns the format of the encoded output.
	 */
	public String format();

	/**
	 * Returns the encoded form of this key.
	 */
	public byte[] encoded();
}
