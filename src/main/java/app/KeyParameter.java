package app;

/**
 * A secret key given as raw bytes.
 */
public class KeyParameter implements EncodedKey
{
	private byte[] key;

	public KeyParameter(byte[] key)
	{
		this.key = key;
	}

	public byte[] getKeyBytes()
	{
		return this.key;
	}

	public String algorithm()
	{
		return "RAW";
	}

	public String format()
	{
		return "RAW";
	}

	public byte[] encoded()
	{
		return this.key;
	}
}
