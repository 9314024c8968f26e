package app;

/**
 * Thrown when a certificate cannot be read, or its signature or dates do not check out.
 */
public class CertificateException extends Exception
{
	public CertificateException()
	{
		super();
	}

	public CertificateException(String message)
	{
		super(message);
	}
}
