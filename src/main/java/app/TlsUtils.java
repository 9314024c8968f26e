package app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Byte, hex and wire-format helpers of the SSL and ASN.1 code. Multi-byte
 * values are big-endian throughout.
 */
public final class TlsUtils
{
	private TlsUtils()
	{
	}

	/**
	 * Sets every byte of the array (which may be null) to the value.
	 */
	public static void fill(byte[] bytes, byte value)
	{
		if (bytes != null)
			java.util.Arrays.fill(bytes, value);
	}

	public static String toHexString(byte[] bytes)
	{
		if (bytes == null)
			return "null";
		return toHexString(bytes, 0, bytes.length);
	}

	public static String toHexString(byte[] bytes, int offset, int length)
	{
		StringBuffer sb = new StringBuffer(length * 2);
		for (int i = offset; i < offset + length; i++)
		{
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * The encoding of the object as a byte array.
	 */
	public static byte[] toByteArray(DerEncodable object)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(object.encodedLength());
		try
		{
			object.encode(out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.toString());
		}
		return out.toByteArray();
	}

	public static byte[] shortToBytes(short s)
	{
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static byte[] intToBytes(int i)
	{
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public static byte[] longToBytes(long l)
	{
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (l >> (56 - 8 * i));
		return b;
	}

	public static void shortsToBytes(short[] s, byte[] b)
	{
		for (int i = 0; i < s.length; i++)
			System.arraycopy(shortToBytes(s[i]), 0, b, 2 * i, 2);
	}

	public static void intsToBytes(int[] ints, byte[] b)
	{
		for (int i = 0; i < ints.length; i++)
			System.arraycopy(intToBytes(ints[i]), 0, b, 4 * i, 4);
	}

	public static void longsToBytes(long[] l, byte[] b)
	{
		for (int i = 0; i < l.length; i++)
			System.arraycopy(longToBytes(l[i]), 0, b, 8 * i, 8);
	}

	public static void charsToBytes(char[] c, byte[] b)
	{
		for (int i = 0; i < c.length; i++)
		{
			b[2 * i] = (byte) (c[i] >> 8);
			b[2 * i + 1] = (byte) c[i];
		}
	}

	public static int rotateLeft(int value, int bits)
	{
		return Integer.rotateLeft(value, bits);
	}

	private static int readOne(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public static byte readUint8(InputStream in) throws IOException
	{
		return (byte) readOne(in);
	}

	public static short readUint16(InputStream in) throws IOException
	{
		return (short) ((readOne(in) << 8) | readOne(in));
	}

	public static int readUint24(InputStream in) throws IOException
	{
		return (readOne(in) << 16) | (readOne(in) << 8) | readOne(in);
	}

	public static int readUint32(InputStream in) throws IOException
	{
		return (readOne(in) << 24) | (readOne(in) << 16) | (readOne(in) << 8) | readOne(in);
	}

	public static void readFully(byte[] buf, InputStream in) throws IOException
	{
		readFully(buf, 0, buf.length, in);
	}

	public static void readFully(byte[] buf, int offset, int length, InputStream in) throws IOException
	{
		while (length > 0)
		{
			int n = in.read(buf, offset, length);
			if (n < 0)
				throw new EOFException();
			offset += n;
			length -= n;
		}
	}

	public static void writeUint16(int value, OutputStream out) throws IOException
	{
		out.write(value >> 8);
		out.write(value);
	}

	public static void writeUint24(int value, OutputStream out) throws IOException
	{
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	public static void writeUint32(int value, OutputStream out) throws IOException
	{
		out.write(value >> 24);
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	/**
	 * The magnitude of an unsigned integer, without a sign byte.
	 */
	public static byte[] bigIntegerToBytes(BigInteger value)
	{
		byte[] b = value.toByteArray();
		int len = bigIntegerLength(value);
		if (b.length == len)
			return b;
		byte[] r = new byte[len];
		System.arraycopy(b, b.length - len, r, 0, len);
		return r;
	}

	/**
	 * Writes the magnitude into exactly len bytes of buf at offset (high bytes dropped,
	 * or zero-filled in front).
	 */
	public static void bigIntegerToBytes(BigInteger value, byte[] buf, int offset, int len)
	{
		byte[] b = value.toByteArray();
		for (int i = 0; i < len; i++)
		{
			int j = b.length - len + i;
			buf[offset + i] = j >= 0 ? b[j] : 0;
		}
	}

	/**
	 * The characters as UTF-16BE (a PKCS#12 password, without its terminator).
	 */
	public static byte[] toUtf16Bytes(String s)
	{
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
	}

	public static int bigIntegerLength(BigInteger value)
	{
		return (value.bitLength() + 7) / 8;
	}

	public static void writeBigInteger(BigInteger value, OutputStream out) throws IOException
	{
		out.write(bigIntegerToBytes(value));
	}

	public static BigInteger readBigInteger(int length, InputStream in) throws IOException
	{
		byte[] b = new byte[length];
		readFully(b, in);
		return new BigInteger(1, b);
	}

	/**
	 * Block length of the hash algorithm (1 = SHA-1, 5 = MD5).
	 */
	public static int blockLengthOf(int algorithm)
	{
		return 64;
	}

	/**
	 * Digest length of the hash algorithm (1 = SHA-1, 5 = MD5).
	 */
	public static int digestLengthOf(int algorithm)
	{
		return algorithm == 5 ? 16 : 20;
	}

	/**
	 * Parses an ASN.1 UTCTime (yyMMddHHmmssZ) or GeneralizedTime (yyyyMMddHHmmssZ).
	 */
	public static Date parseTime(String time) throws IOException
	{
		String s = time.endsWith("Z") ? time.substring(0, time.length() - 1) : time;
		String pattern;
		if (s.length() == 10 || s.length() == 12)
			pattern = s.length() == 10 ? "yyMMddHHmm" : "yyMMddHHmmss";
		else if (s.length() == 14)
			pattern = "yyyyMMddHHmmss";
		else
			throw new IOException("Bad time: " + time);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (pattern.startsWith("yyMM"))
		{
			// UTCTime years 50-99 are 19xx, 00-49 are 20xx
			java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.clear();
			c.set(1950, 0, 1);
			format.set2DigitYearStart(c.getTime());
		}
		try
		{
			return format.parse(s);
		}
		catch (ParseException e)
		{
			throw new IOException("Bad time: " + time);
		}
	}

	/**
	 * The private key of a PKCS#8 PrivateKeyInfo: an RsaPrivateCrtKey or a DsaPrivateKey.
	 */
	public static PrivateKeyHolder parseKey(app.asn1.Sequence privateKeyInfo) throws IOException
	{
		try
		{
			app.asn1.Sequence algorithm = (app.asn1.Sequence) privateKeyInfo.getElement(1);
			int[] oid = ((app.asn1.ObjectIdentifier) algorithm.getElement(0)).getComponents();
			if (java.util.Arrays.equals(oid, new int[] { 1, 2, 840, 113549, 1, 1, 1 }))
				return new RsaPrivateCrtKey(new java.io.ByteArrayInputStream(
					((app.asn1.OctetString) privateKeyInfo.getElement(2)).getContent()));
			if (java.util.Arrays.equals(oid, DsaParams.OID_DSA))
				return new DsaPrivateKey(toByteArray(privateKeyInfo));
			throw new IOException("Unsupported private key algorithm");
		}
		catch (ClassCastException e)
		{
			throw new IOException("Not a PKCS#8 private key: " + e);
		}
	}

	/**
	 * Reads the unused-bits byte of a BIT STRING, which must be zero.
	 */
	public static void skipNull(InputStream in) throws IOException
	{
		if (readOne(in) != 0)
			throw new IOException("Unused bits in key BIT STRING");
	}
}
