package app;

import java.security.SecureRandom;

/**
 * The source of random bytes for keys, nonces and padding.
 */
public class RandomSource extends SecureRandom
{
	private static RandomSource instance;

	/**
	 * The shared source used where no other was set.
	 */
	public static synchronized RandomSource getInstance()
	{
		if (instance == null)
			instance = new SecureRandomSource();
		return instance;
	}

	/**
	 * Fills the array with random bytes and returns it.
	 */
	public byte[] generateBytes(byte[] bytes)
	{
		nextBytes(bytes);
		return bytes;
	}

	/**
	 * Adds the bytes to the seed.
	 */
	public void seed(byte[] seed)
	{
		setSeed(seed);
	}
}
