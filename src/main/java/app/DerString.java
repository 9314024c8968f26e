package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.asn1.Asn1Value;
import app.asn1.TagHeader;

/**
 * An ASN.1 character string of one of the universal string types.
 * BMPString (30) is UTF-16BE, UTF8String (12) is UTF-8, the others one byte a character.
 */
public class DerString implements Asn1Value
{
	public static final int UTF8_STRING = 12;
	public static final int BMP_STRING = 30;

	private int tag;
	private String string;

	public DerString(InputStream in) throws IOException
	{
		decode(in);
	}

	public DerString(String string, int tag)
	{
		this.string = string;
		this.tag = tag;
	}

	public String getString()
	{
		return this.string;
	}

	private byte[] bytes()
	{
		if (this.tag == BMP_STRING)
			return this.string.getBytes(StandardCharsets.UTF_16BE);
		if (this.tag == UTF8_STRING)
			return this.string.getBytes(StandardCharsets.UTF_8);
		return this.string.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void encode(OutputStream out) throws IOException
	{
		byte[] b = bytes();
		new TagHeader(this.tag, 0, 0, b.length).encode(out);
		out.write(b);
	}

	public void decode(InputStream in) throws IOException
	{
		TagHeader header = new TagHeader();
		header.decode(in);
		this.tag = header.tagNumber;
		byte[] b = header.readContents(in);
		if (this.tag == BMP_STRING)
			this.string = new String(b, StandardCharsets.UTF_16BE);
		else if (this.tag == UTF8_STRING)
			this.string = new String(b, StandardCharsets.UTF_8);
		else
			this.string = new String(b, StandardCharsets.ISO_8859_1);
	}

	public int encodedLength()
	{
		int n = bytes().length;
		return new TagHeader(this.tag, 0, 0, n).totalLength();
	}

	public String toString()
	{
		return this.string;
	}
}
