package app;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RsaPublicKey implements PublicKeyHolder
{
	private BigInteger modulus;
	private BigInteger exponent;

	public RsaPublicKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus()
	{
		return this.modulus;
	}

	public BigInteger getExponent()
	{
		return this.exponent;
	}

	public String algorithm()
	{
		return "RSA";
	}

	public String format()
	{
		return "X.509";
	}

	public byte[] encoded()
	{
		return toJdkKey().getEncoded();
	}

	PublicKey toJdkKey()
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(this.modulus, this.exponent));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	public String toString()
	{
		return "RSA modulus = " + this.modulus.toString(16) + ", exponent = " + this.exponent;
	}
}
