package app;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A random source that draws from a generator seeded only by seed(); the caller seeds it from
 * a SecureRandomSource.
 */
public class SeedRandomSource extends RandomSource
{
	private SecureRandom generator;

	public synchronized void setSeed(byte[] seed)
	{
		if (this.generator == null)
		{
			try
			{
				this.generator = SecureRandom.getInstance("SHA1PRNG");
			}
			catch (NoSuchAlgorithmException e)
			{
				this.generator = new SecureRandom();
			}
		}
		this.generator.setSeed(seed);
	}

	public synchronized void nextBytes(byte[] bytes)
	{
		if (this.generator == null)
			super.nextBytes(bytes);
		else
			this.generator.nextBytes(bytes);
	}
}
