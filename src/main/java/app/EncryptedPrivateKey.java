package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.asn1.Asn1Value;
import app.asn1.OctetString;
import app.asn1.Sequence;

/**
 * A PKCS#8 EncryptedPrivateKeyInfo: the private key encrypted with a password
 * under a PKCS#5 or PKCS#12 scheme (Pkcs5Scheme).
 */
public class EncryptedPrivateKey implements Asn1Value
{
	private Pkcs5Scheme scheme = new Pkcs5Scheme();
	private PrivateKeyHolder key;
	private int saltLength = 8;
	private Sequence encoded;

	/**
	 * Reads the encrypted key and decrypts it with the password.
	 */
	public EncryptedPrivateKey(String password, InputStream in) throws IOException
	{
		this.scheme.setPassword(password);
		decode(in);
	}

	public void decode(InputStream in) throws IOException
	{
		Sequence seq = new Sequence(in);
		try
		{
			this.scheme.parseSequence((Sequence) seq.getElement(0));
			byte[] plain = this.scheme.decrypt(((OctetString) seq.getElement(1)).getContent());
			this.key = TlsUtils.parseKey(new Sequence(new ByteArrayInputStream(plain)));
		}
		catch (CryptoException e)
		{
			throw new IOException("Cannot decrypt the private key (wrong password?): " + e.getMessage());
		}
		catch (ClassCastException e)
		{
			throw new IOException("Not an encrypted private key: " + e);
		}
		this.encoded = seq;
	}

	/**
	 * Encrypts the key again with the current password, salt and iteration count.
	 */
	private Sequence build()
	{
		if (this.encoded == null)
		{
			if (this.scheme.getSalt() == null || this.scheme.getSalt().length != this.saltLength)
				this.scheme.setSalt(RandomSource.getInstance().generateBytes(new byte[this.saltLength]));
			Sequence seq = new Sequence();
			seq.add(this.scheme.toSequence());
			seq.add(new OctetString(this.scheme.encrypt(this.key.getEncoded())));
			this.encoded = seq;
		}
		return this.encoded;
	}

	public void encode(OutputStream out) throws IOException
	{
		build().encode(out);
	}

	public int encodedLength()
	{
		return build().encodedLength();
	}

	public PrivateKeyHolder getKey()
	{
		return this.key;
	}

	public void setPassword(String password)
	{
		this.scheme.setPassword(password);
		this.encoded = null;
	}

	public void setIterationCount(int count)
	{
		this.scheme.setIterationCount(count);
		this.encoded = null;
	}

	public void setSaltLength(int length)
	{
		this.saltLength = length;
		this.encoded = null;
	}

	public void setSalt(byte[] salt)
	{
		this.scheme.setSalt(salt);
		if (salt != null)
			this.saltLength = salt.length;
		this.encoded = null;
	}

	public String toString()
	{
		return "encrypted key: " + this.scheme + ", key = " + (this.key == null ? null : this.key.algorithm());
	}
}
