package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate of a chain. The JDK parses it and checks its signature
 * and dates; the issuer is the next certificate of the chain, when known.
 */
public class ValidationStep implements java.io.Serializable
{
	static final long serialVersionUID = 1L;

	private byte[] encoded;
	private transient X509Certificate certificate;
	private ValidationStep issuer;
	private boolean verified;

	/**
	 * Reads one DER certificate from the stream, and no more.
	 */
	public ValidationStep(InputStream in) throws IOException
	{
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		int tag = in.read();
		if (tag != 0x30)
			throw new IOException("Not a certificate");
		der.write(tag);
		int first = TlsUtils.readUint8(in) & 0xff;
		der.write(first);
		int length = first;
		if (first > 0x80)
		{
			int n = first & 0x7f;
			if (n > 4)
				throw new IOException("Certificate too long");
			length = 0;
			for (int i = 0; i < n; i++)
			{
				int b = TlsUtils.readUint8(in) & 0xff;
				der.write(b);
				length = (length << 8) | b;
			}
		}
		else if (first == 0x80)
			throw new IOException("Indefinite length certificate");
		if (length < 0)
			throw new IOException("Certificate too long");
		byte[] contents = new byte[Math.min(length, 4096)];
		for (int left = length; left > 0; left -= contents.length)
		{
			if (left < contents.length)
				contents = new byte[left];
			TlsUtils.readFully(contents, in);
			der.write(contents);
		}
		this.encoded = der.toByteArray();
		this.certificate = parse(this.encoded);
	}

	private static X509Certificate parse(byte[] der) throws IOException
	{
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Bad certificate: " + e.getMessage());
		}
	}

	private X509Certificate x509()
	{
		if (this.certificate == null)
		{
			try
			{
				this.certificate = parse(this.encoded);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
		return this.certificate;
	}

	public byte[] getEncoded()
	{
		return this.encoded.clone();
	}

	public void writeTo(OutputStream out) throws IOException
	{
		out.write(this.encoded);
	}

	public int getLength()
	{
		return this.encoded.length;
	}

	/**
	 * The subject's key: an RsaPublicKey or a DsaPublicKey.
	 */
	public PublicKeyHolder getPublicKey()
	{
		PublicKey key = x509().getPublicKey();
		if (key instanceof RSAPublicKey)
			return new RsaPublicKey(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) key).getPublicExponent());
		if (key instanceof DSAPublicKey)
		{
			try
			{
				return new DsaPublicKey(key.getEncoded());
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
		throw new IllegalStateException("Unsupported key algorithm " + key.getAlgorithm());
	}

	public DistinguishedName getSubject()
	{
		return name(x509().getSubjectX500Principal().getEncoded());
	}

	public DistinguishedName getIssuer()
	{
		return name(x509().getIssuerX500Principal().getEncoded());
	}

	private static DistinguishedName name(byte[] der)
	{
		DistinguishedName dn = new DistinguishedName();
		try
		{
			dn.decode(new ByteArrayInputStream(der));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Bad name: " + e.getMessage());
		}
		return dn;
	}

	public Date getNotBefore()
	{
		return x509().getNotBefore();
	}

	public Date getNotAfter()
	{
		return x509().getNotAfter();
	}

	/**
	 * The SHA-1 hash of the certificate's encoding.
	 */
	public byte[] getFingerprint()
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(this.encoded);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Sets the certificate that signed this one (null when it is not known).
	 */
	public void setIssuer(ValidationStep issuer)
	{
		this.issuer = issuer;
	}

	public boolean isDateValid()
	{
		try
		{
			x509().checkValidity();
			return true;
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	/**
	 * Checks the dates, and the signature against the issuer's key. With no issuer
	 * set, a self-issued certificate is checked against its own key and any other
	 * passes on its dates.
	 */
	public boolean verify() throws CertificateException
	{
		if (!isDateValid())
			return false;
		ValidationStep signer = this.issuer;
		if (signer == null)
		{
			if (!x509().getIssuerX500Principal().equals(x509().getSubjectX500Principal()))
				return true;
			signer = this;
		}
		return signedBy(signer);
	}

	private boolean signedBy(ValidationStep signer) throws CertificateException
	{
		if (!x509().getIssuerX500Principal().equals(signer.x509().getSubjectX500Principal()))
			return false;
		try
		{
			x509().verify(signer.x509().getPublicKey());
			return true;
		}
		catch (java.security.SignatureException e)
		{
			return false;
		}
		catch (java.security.InvalidKeyException e)
		{
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e.toString());
		}
	}

	/**
	 * Checks whether the given CA certificate signed this one; isVerified() tells the result.
	 */
	public void verify(ValidationStep ca) throws CertificateException
	{
		this.verified = signedBy(ca);
	}

	public boolean isVerified()
	{
		return this.verified;
	}

	/**
	 * Checks a signature made with the key of this certificate (SHA-1 with DSA or RSA).
	 */
	public boolean verify(byte[] data, byte[] signature) throws CertificateException
	{
		PublicKey key = x509().getPublicKey();
		try
		{
			Signature s = Signature.getInstance("SHA1with" + key.getAlgorithm());
			s.initVerify(key);
			s.update(data);
			return s.verify(signature);
		}
		catch (java.security.SignatureException e)
		{
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e.toString());
		}
	}

	public boolean equals(Object o)
	{
		return (o instanceof ValidationStep) && Arrays.equals(this.encoded, ((ValidationStep) o).encoded);
	}

	public int hashCode()
	{
		return Arrays.hashCode(this.encoded);
	}

	public String toString()
	{
		return "subject = " + x509().getSubjectX500Principal() + ", issuer = " + x509().getIssuerX500Principal()
			+ ", valid " + getNotBefore() + " - " + getNotAfter();
	}
}
