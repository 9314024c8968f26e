package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import app.asn1.Asn1Integer;
import app.asn1.Sequence;

/**
 * An RSA private key with its CRT values, read from a PKCS#1 RSAPrivateKey.
 */
public class RsaPrivateCrtKey implements PrivateKeyHolder
{
	static final long serialVersionUID = 1L;

	private BigInteger modulus, publicExponent, privateExponent,
		primeP, primeQ, exponentP, exponentQ, coefficient;

	/**
	 * Reads a PKCS#1 RSAPrivateKey: SEQUENCE { version, n, e, d, p, q, dp, dq, qinv }.
	 */
	public RsaPrivateCrtKey(InputStream in) throws IOException
	{
		Sequence seq = new Sequence(in);
		this.modulus = intAt(seq, 1);
		this.publicExponent = intAt(seq, 2);
		this.privateExponent = intAt(seq, 3);
		this.primeP = intAt(seq, 4);
		this.primeQ = intAt(seq, 5);
		this.exponentP = intAt(seq, 6);
		this.exponentQ = intAt(seq, 7);
		this.coefficient = intAt(seq, 8);
	}

	private static BigInteger intAt(Sequence seq, int i) throws IOException
	{
		if (!(seq.getElement(i) instanceof Asn1Integer))
			throw new IOException("Not an RSA private key");
		return ((Asn1Integer) seq.getElement(i)).getValue();
	}

	/**
	 * Writes the key as a PKCS#1 RSAPrivateKey.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		Sequence seq = new Sequence();
		seq.add(new Asn1Integer(0L));
		seq.add(new Asn1Integer(this.modulus));
		seq.add(new Asn1Integer(this.publicExponent));
		seq.add(new Asn1Integer(this.privateExponent));
		seq.add(new Asn1Integer(this.primeP));
		seq.add(new Asn1Integer(this.primeQ));
		seq.add(new Asn1Integer(this.exponentP));
		seq.add(new Asn1Integer(this.exponentQ));
		seq.add(new Asn1Integer(this.coefficient));
		seq.encode(out);
	}

	/**
	 * The public half of this key.
	 */
	public RsaPublicKey getKey()
	{
		return new RsaPublicKey(this.modulus, this.publicExponent);
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		return toJdkKey().getEncoded();
	}

	PrivateKey toJdkKey()
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(this.modulus,
				this.publicExponent, this.privateExponent, this.primeP, this.primeQ,
				this.exponentP, this.exponentQ, this.coefficient));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
