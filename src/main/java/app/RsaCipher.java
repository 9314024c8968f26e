package app;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * RSA with PKCS#1 v1.5 padding: block type 2 when encrypting with a public key
 * (key exchange), block type 1 when encrypting with a private key (SSL signatures).
 */
public class RsaCipher
{
	private javax.crypto.Cipher cipher;
	private RandomSource random;

	public void setRandom(RandomSource random)
	{
		this.random = random;
	}

	public void initEncrypt(PublicKeyHolder key) throws CryptoException
	{
		init(javax.crypto.Cipher.ENCRYPT_MODE, toJdkKey(key));
	}

	public void initEncrypt(RsaPrivateCrtKey key) throws CryptoException
	{
		init(javax.crypto.Cipher.ENCRYPT_MODE, key.toJdkKey());
	}

	public void initDecrypt(RsaPrivateCrtKey key) throws CryptoException
	{
		init(javax.crypto.Cipher.DECRYPT_MODE, key.toJdkKey());
	}

	public void initDecrypt(RsaPublicKey key) throws CryptoException
	{
		init(javax.crypto.Cipher.DECRYPT_MODE, key.toJdkKey());
	}

	private static Key toJdkKey(PublicKeyHolder key) throws CryptoException
	{
		if (!(key instanceof RsaPublicKey))
			throw new CryptoException("Not an RSA key: " + (key == null ? null : key.algorithm()));
		return ((RsaPublicKey) key).toJdkKey();
	}

	private void init(int mode, Key key) throws CryptoException
	{
		try
		{
			this.cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
			if (this.random != null)
				this.cipher.init(mode, key, this.random);
			else
				this.cipher.init(mode, key);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e.toString());
		}
	}

	public byte[] encrypt(byte[] data) throws CryptoException
	{
		return run(data);
	}

	public byte[] decrypt(byte[] data) throws CryptoException
	{
		return run(data);
	}

	private byte[] run(byte[] data) throws CryptoException
	{
		if (this.cipher == null)
			throw new CryptoException("RSA cipher not initialised");
		try
		{
			return this.cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e.toString());
		}
	}
}
