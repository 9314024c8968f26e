/*
 * Encodes and decodes ASN.1 values. readComponent reads one tag header, captures that element's
 * bytes and hands them to the matching value class. The static readers take a header the caller
 * has already decoded and pull primitive contents from the stream: integers, strings, octet and
 * bit strings, OIDs and times. The header factories such as integerHeader and oidHeader compute
 * the same content length that writeBigInteger and writeOid later emit, so a header built here
 * must describe exactly the bytes written after it.
 */
package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import app.DerString;
import app.TlsUtils;

public class Asn1Helper
{
	/**
	 * Arc arrays in the same form readOid returns and writeOid takes, usable as prefixes with
	 * isPrefixOf.
	 */
	public static final int[] rsadsiOid = new int[]{1,2,840,113549};
	public static final int[] pkcs1Oid = new int[]{1,2,840,113549,1};
	public static final int[] pkcs12Oid = new int[]{1,2,840,113549,1,12};
	public static final int[] x500AttrOid = new int[]{2,5,4};
	public static final int[] oiwSha1Oid = new int[]{1,3,14,3,2};
	public static final int[] dsaOid = new int[]{1,2,840,10040,4};

	/**
	 * Chooses the value class from the tag. Universal tags are matched by tag number, and every
	 * listed string type shares DerString. Context-specific tags are matched by encoding. Any
	 * other class, or an unlisted universal tag, raises IOException.
	 */
	public static Asn1Value readComponent( InputStream in ) throws IOException
	{
		TagHeader header = new TagHeader();
		header.decode(in);

		byte[] encoded = header.readEncoded(in);
		// Each constructor reads from this buffer rather than from in, so it cannot read beyond
		// this element.
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		// universal class
		if ( header.tagClass == TagHeader.CLASS_UNIVERSAL )
		{
			switch ( header.tagNumber )
			{
			case TagHeader.TAG_INTEGER:
				return new Asn1Integer(bin);
			case TagHeader.TAG_NULL:
				return new Asn1Null(bin);
			case TagHeader.TAG_OCTET_STRING:
				return new OctetString(bin);
			case TagHeader.TAG_OBJECT_IDENTIFIER:
				return new ObjectIdentifier(bin);
			case TagHeader.TAG_SEQUENCE:
				return new Sequence(bin);
			case TagHeader.TAG_SET:
				return new Asn1Set(bin);
			case TagHeader.TAG_BIT_STRING:
				return new BitString(bin);
			// string types
			case TagHeader.TAG_UTF8_STRING:
			case TagHeader.TAG_NUMERIC_STRING:
			case TagHeader.TAG_PRINTABLE_STRING:
			case TagHeader.TAG_T61_STRING:
			case TagHeader.TAG_VIDEOTEX_STRING:
			case TagHeader.TAG_IA5_STRING:
			case TagHeader.TAG_GRAPHIC_STRING:
			case TagHeader.TAG_VISIBLE_STRING:
			case TagHeader.TAG_GENERAL_STRING:
			case TagHeader.TAG_BMP_STRING:
				return new DerString(bin);
			default:
				throw new IOException("Unrecognized ASN1 tag: " + header.tagNumber);
			}
		}
		// context-specific class
		else if ( header.tagClass == TagHeader.CLASS_CONTEXT )
		{
			// Context-tagged elements are told apart only by encoding, and the tag number is not
			// checked here. Constructed and indefinite forms both become ConstructedSet.
			switch ( header.encoding )
			{
			case TagHeader.ENCODING_CONSTRUCTED:
				return new ConstructedSet(bin);
			case TagHeader.ENCODING_INDEFINITE:
				return new ConstructedSet(bin);
			case TagHeader.ENCODING_PRIMITIVE:
				return new TaggedObject(bin);
			default:
				throw new IOException("Unrecognized encoding method");
			}
		}
		throw new IOException("Unrecognized ASN1 tag class.");
	}

	/**
	 * Writes value big-endian in seven-bit groups, setting the high bit on every byte but the
	 * last. For example, 300 has length 2, so it writes 0x82 (group 2 plus the flag) and then 0x2C
	 * (44), since 2*128+44 = 300.
	 */
	public static void writeBase128( int value, OutputStream out ) throws IOException
	{
		int l = base128Length(value);
		for ( int f = l - 1 ; f >= 0 ; f-- )
		{
			int bits = 0x7F & ( value >> ( f * 7 ) );
			if ( f != 0 )
			{
				bits |= 0x80;
			}
			out.write(bits);
		}
	}

	/**
	 * Shifts in seven bits per byte and returns at the first byte whose high bit is clear, so 0x82
	 * 0x2C yields 300. It gives up with IOException after five bytes, or earlier once the top
	 * eight bits are set, so a further shift cannot overflow the int.
	 */
	public static int readBase128( InputStream in ) throws IOException
	{
		int f = 0;
		int value = 0;
		while ( f <= 4 && ( value & 0xFF000000 ) == 0 )
		{
			int byteVal = TlsUtils.readUint8(in);
			value = ( value << 7 ) | ( byteVal & 0x7F );
			if ( ( byteVal & 0x80 ) == 0 )
			{
				return value;
			}
			f++;
		}
		throw new IOException("Component too large.");
	}

	/**
	 * Gives the number of groups writeBase128 emits. The thresholds are powers of 128, so 16383
	 * needs two bytes and 16384 (0x4000) needs three.
	 */
	public static int base128Length( int value )
	{
		if ( value >= 0x10000000 )
		{
			return 5;
		}
		else if ( value >= 0x200000 )
		{
			return 4;
		}
		else if ( value >= 0x4000 )
		{
			return 3;
		}
		else if ( value >= 0x80 )
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Gives the minimum number of big-endian bytes for writeLength. Zero still counts as one byte,
	 * and 300 (0x12C) counts as two.
	 */
	public static int byteCount( int value )
	{
		if ( value >= 0x1000000 )
		{
			return 4;
		}
		else if ( value >= 0x10000 )
		{
			return 3;
		}
		else if ( value >= 0x100 )
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Returns one char per content byte (0-255). A primitive header is read directly. Otherwise
	 * the contents are scanned as nested headers, and each primitive segment with the same tag
	 * number is appended in order.
	 */
	public static String readStringValue( TagHeader header, InputStream in ) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		if ( header.encoding != 0 )
		{
			byte[] subEncoded = header.readContents(in);
			ByteArrayInputStream bin = new ByteArrayInputStream(subEncoded);
			while ( bin.available() > 0 )
			{
				TagHeader subHeader = new TagHeader();
				subHeader.decode(bin);
				if ( subHeader.tagNumber == header.tagNumber )
				{
					if ( subHeader.encoding == 0 )
					{
						byte[] additional = subHeader.readContents(bin);
						appendBytes(sb,additional);
					}
				}
			}
		}
		else
		{
			byte[] bytes = header.readContents(in);
			appendBytes(sb,bytes);
		}
		return sb.toString();
	}

	private static void appendBytes( StringBuffer sb, byte[] bytes )
	{
		for (int f = 0 ; f < bytes.length ; f++ )
		{
			sb.append((char)( 0xFF & bytes[f]));
		}
	}

	/**
	 * Reads exactly header.length bytes in chunks of at most 4096 and treats them as big-endian
	 * two's complement, so FF gives -1 and 00 FF gives 255. A short stream raises IOException. A
	 * zero length gives an empty array, which BigInteger rejects with NumberFormatException.
	 */
	public static BigInteger readInteger( TagHeader header, InputStream in ) throws IOException
	{
		if ( header.length < 0 )
		{
			throw new IOException("Invalid integer length: " + header.length);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[Math.min(header.length,4096)];
		int remaining = header.length;
		while ( remaining > 0 )
		{
			int n = in.read(buf,0,Math.min(buf.length,remaining));
			if ( n < 0 )
			{
				throw new IOException("Unexpected end of stream");
			}
			bout.write(buf,0,n);
			remaining -= n;
		}
		byte[] bytes = bout.toByteArray();
		return new BigInteger(bytes);
	}
	
	public static void writeIntegerValue( int n, OutputStream out ) throws IOException
	{
		writeBigInteger(BigInteger.valueOf(n),out);
	}
	
	public static void writeBigInteger( BigInteger n, OutputStream out ) throws IOException
	{
		byte[] bytes = n.toByteArray();
		out.write(bytes);
	}

	public static int bigIntegerLength( BigInteger n )
	{
		// Matches the size of toByteArray, which keeps room for a sign bit. 127 (7 bits) gives 1,
		// 255 (8 bits) gives 2 because of the leading zero byte, and 0 gives 1.
		return ( ( n.bitLength() / 8 ) + 1 );
	}

	public static byte[] readOctetString( TagHeader header, InputStream in ) throws IOException
	{
		byte[] result = new byte[0];
		// Uses the same segment rule as readStringValue. A constructed value with no matching
		// primitive segments yields an empty array.
		if ( header.encoding == 0 )
		{
			return header.readContents(in);
		}
		else
		{
			byte[] subEncoded = header.readContents(in);
			ByteArrayInputStream bin = new ByteArrayInputStream(subEncoded);
			while ( bin.available() > 0 )
			{
				TagHeader subHeader = new TagHeader();
				subHeader.decode(bin);
				if ( subHeader.tagNumber == header.tagNumber )
				{
					if ( subHeader.encoding == 0 )
					{
						byte[] additional = subHeader.readContents(bin);
						byte[] next = new byte[result.length + additional.length];
						System.arraycopy(result,0,next,0,result.length);
						System.arraycopy(additional,0,next,result.length,additional.length);
						result = next;
					}
				}
			}
		}
		return result;
	}

	public static byte[] readBitString( TagHeader header, InputStream in ) throws IOException
	{
		byte[] result = new byte[0];
		// The first content byte counts the unused trailing bits, and only 0 is accepted. It is
		// stripped, so contents 00 AB CD return AB CD. In the constructed form, each segment's own
		// count byte is checked and stripped before concatenation.
		if ( header.encoding == 0 )
		{
			byte[] bytes = header.readContents(in);
			if ( bytes.length == 0 )
			{
				throw new IOException("Unused bits number missing");
			}
			else if ( bytes[0] == 0 )
			{
				result = new byte[bytes.length-1];
				System.arraycopy(bytes,1,result,0,result.length);
			}
			else
			{
				throw new IOException("Only bit strings with a whole number of bytes are supported");
			}
		}
		else
		{
			byte[] subEncoded = header.readContents(in);
			ByteArrayInputStream bin = new ByteArrayInputStream(subEncoded);
			while ( bin.available() > 0 )
			{
				TagHeader subHeader = new TagHeader();
				subHeader.decode(bin);
				if ( subHeader.tagNumber == header.tagNumber )
				{
					if ( subHeader.encoding == 0 )
					{
						byte[] additional = subHeader.readContents(bin);
						if ( additional.length == 0 )
						{
							throw new IOException("Unused bits number missing");
						}
						if ( additional[0] != 0 )
						{
							throw new IOException("Only bit strings with a whole number of bytes are supported");
						}
						byte[] next = new byte[result.length + additional.length - 1];
						System.arraycopy(result,0,next,0,result.length);
						System.arraycopy(additional,1,next,result.length,additional.length-1);
						result = next;
					}
				}
			}
		}
		return result;
	}
	
	public static int[] readOid( TagHeader header, InputStream in ) throws IOException
	{
		byte[] bytes = header.readContents(in);
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);

		Vector list = new Vector();
		// The first byte packs two arcs as 40*a+b. Below 80 it splits by 40, so 42 gives 1.2. From
		// 80 up, the first arc is 2. Each later arc is base-128, so 86 48 adds 840.
		int n = 0xFF & TlsUtils.readUint8(bin);
		if ( n < 80 )
		{
			list.addElement(new Integer(n/40));
			list.addElement(new Integer(n%40));
		}
		else
		{
			list.addElement(new Integer(2));
			list.addElement(new Integer(n-80));
		}
		while ( bin.available() > 0 )
		{
			int subNum = readBase128(bin);
			list.addElement(new Integer(subNum));
		}

		int[] result = new int[list.size()];
		for (int f = 0 ; f < result.length ; f++ )
		{
			result[f] = ((Integer)list.elementAt(f)).intValue();
		}
		return result;
	}
	
	public static void writeOid( int[] oid, OutputStream out ) throws IOException
	{
		// 40*oid[0]+oid[1] is written as a single byte, so the first two arcs must fit in one
		// byte, and oid needs at least two elements.
		out.write(40*oid[0] + oid[1]);
		for (int f = 2 ; f < oid.length ; f++ )
		{
			writeBase128(oid[f],out);
		}
	}

	/**
	 * Matches writeOid: one byte for the first two arcs plus each later arc's base-128 length. For
	 * rsadsiOid that is 1 + 2 + 3 = 6.
	 */
	public static int oidLength( int[] oid )
	{
		int length = 1;
		for ( int f = 2 ; f < oid.length ; f++ )
		{
			length += base128Length(oid[f]);
		}
		return length;
	}

	public static Date readTime( TagHeader header, InputStream in ) throws IOException
	{
		String timeStr = readStringValue(header,in);
		return TlsUtils.parseTime(timeStr);
	}
	
	/**
	 * Returns true when oid begins with every arc of prefix. An empty prefix matches any oid, and
	 * a prefix longer than oid never does.
	 */
	public static boolean isPrefixOf( int[] prefix, int[] oid )
	{
		if ( prefix.length > oid.length )
		{
			return false;
		}
		for ( int f = 0 ; f < prefix.length ; f++ )
		{
			if ( prefix[f] != oid[f] )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each factory passes the universal tag number of the named type first and the content length
	 * last. sequenceHeader and setHeader pass 1 in the third position, the value Asn1Set.decode
	 * checks as constructed.
	 */
	public static TagHeader nullHeader( )
	{
		return new TagHeader(5,0,0,0);
	}
	
	public static TagHeader integerHeader( BigInteger n )
	{
		return new TagHeader(2,0,0,bigIntegerLength(n));
	}
	
	public static TagHeader intHeader( int n )
	{
		return new TagHeader(2,0,0,bigIntegerLength(BigInteger.valueOf(n)));
	}
	
	public static TagHeader oidHeader( int[] oid )
	{
		return new TagHeader(6,0,0,oidLength(oid));
	}
	
	public static TagHeader ia5StringHeader( String value )
	{
		// value.length() counts chars, so this length is right only when every char is written as
		// one byte.
		return new TagHeader(22,0,0,value.length());
	}
	
	public static TagHeader printableStringHeader( String value )
	{
		return new TagHeader(19,0,0,value.length());
	}
	
	public static TagHeader octetStringHeader( byte[] value )
	{
		return new TagHeader(4,0,0,value.length);
	}
	
	public static TagHeader sequenceHeader( int length )
	{
		return new TagHeader(16,0,1,length);
	}
	
	public static TagHeader setHeader( int length )
	{
		return new TagHeader(17,0,1,length);
	}
	
	/**
	 * Re-encodes x to read its own header. It wraps primitive values in TaggedObject and
	 * constructed ones in ConstructedSet. An IOException surfaces unchecked, keeping only its
	 * message text.
	 */
	public static Asn1Value wrapTagged( Asn1Value x, int tagNumber )
	{
		try
		{
			TagHeader subHeader = new TagHeader(toInputStream(x));
			if ( subHeader.encoding == 0 )
			{
				return new TaggedObject(x,tagNumber);
			}
			else
			{
				return new ConstructedSet(x,tagNumber);
			}
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException(ioe.toString());
		}
	}

	public static byte[] toBytes( Asn1Value x )
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			x.encode(bout);
			byte[] result = bout.toByteArray();
			bout.close();
			return result;
		}
		catch ( IOException ioe )
		{
			throw new RuntimeException(ioe.toString());
		}
	}
	
	public static InputStream toInputStream( Asn1Value x )
	{
		return new ByteArrayInputStream(toBytes(x));
	}
	
	public static void writeLength( OutputStream out, int length ) throws IOException
	{
		// Below 128 the length is one byte. Otherwise it writes 0x80 plus the byte count, then the
		// big-endian bytes, so 300 writes 82 01 2C.
		if ( length >= 0x80 )
		{
			int l = byteCount(length);
			out.write(0x80|l);
			for ( int f = l - 1 ; f >= 0 ; f-- )
			{
				int b = ( length >> ( f * 8 ) ) & 0xFF;
				out.write(b);
			}
		}
		else
		{
			out.write(length);
		}
		
	}

}
