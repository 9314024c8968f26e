package app;

/**
 * A private key (RsaPrivateCrtKey, DsaPrivateKey). The key classes implement the
 * java.security names; the EncodedKey names answer the same.
 */
public interface PrivateKeyHolder extends EncodedKey, java.security.PrivateKey
{
	default String algorithm()
	{
		return getAlgorithm();
	}

	default String format()
	{
		return getFormat();
	}

	default byte[] encoded()
	{
		return getEncoded();
	}
}
