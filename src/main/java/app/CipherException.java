package app;

/**
 * Thrown when a cipher is set up wrongly.
 */
public class CipherException extends Exception
{
	public CipherException()
	{
		super();
	}

	public CipherException(String message)
	{
		super(message);
	}
}
