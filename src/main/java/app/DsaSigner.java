package app;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA with SHA-1 over a block of data; the signature is the DER SEQUENCE { r, s }.
 */
public class DsaSigner
{
	private DsaPublicKey publicKey;
	private DsaPrivateKey privateKey;
	private RandomSource random;
	private byte[] data;
	private byte[] signature;

	/**
	 * For signing.
	 */
	public DsaSigner(DsaPublicKey publicKey, DsaPrivateKey privateKey, RandomSource random, byte[] data)
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.random = random;
		this.data = data;
	}

	/**
	 * For checking a signature.
	 */
	public DsaSigner(DsaPublicKey publicKey, byte[] signature, byte[] data)
	{
		this.publicKey = publicKey;
		this.signature = signature;
		this.data = data;
	}

	public byte[] sign() throws CryptoException
	{
		try
		{
			DsaParams p = this.privateKey.getParams();
			Signature s = Signature.getInstance("SHA1withDSA");
			java.security.PrivateKey key = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(
				this.privateKey.getPrivateValue(), p.getPrime(), p.getSubprime(), p.getGenerator()));
			if (this.random != null)
				s.initSign(key, this.random);
			else
				s.initSign(key);
			s.update(this.data);
			return s.sign();
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e.toString());
		}
	}

	public boolean verify() throws CryptoException
	{
		try
		{
			DsaParams p = this.publicKey.getParams();
			Signature s = Signature.getInstance("SHA1withDSA");
			s.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
				this.publicKey.getValue(), p.getPrime(), p.getSubprime(), p.getGenerator())));
			s.update(this.data);
			return s.verify(this.signature);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e.toString());
		}
	}
}
