package app;

/**
 * Thrown when an encryption, decryption or signature operation fails.
 */
public class CryptoException extends CipherException
{
	public CryptoException()
	{
		super();
	}

	public CryptoException(String message)
	{
		super(message);
	}
}
