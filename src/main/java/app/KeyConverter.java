package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import app.asn1.OctetString;
import app.asn1.Sequence;

/**
 * Converts keys from the pkcs8 serialized format.
 */
public class KeyConverter
{
	/**
	 * Reads the private key contained in the pkcs8 encoding of
	 * <code>key</code>.
	 *
	 * @param key The key.
	 */
	public static RsaPrivateCrtKey toPrivateKey(Key key)
		throws InvalidKeyException
	{
		try
		{
			Sequence pkcs8 = new Sequence(new ByteArrayInputStream(key.getEncoded()));
			// In PKCS#8, element 2 follows the version and algorithm and is the OCTET STRING
			// holding the PKCS#1 RSA key.
			OctetString pkcs1 = (OctetString)pkcs8.getElement(2);
			return new RsaPrivateCrtKey(new ByteArrayInputStream(pkcs1.getContent()));
		}
		catch (IOException e)
		{
			// Parse failures are reported through the Key API's exception type.
			throw new InvalidKeyException(e.toString());
		}
	}
}
