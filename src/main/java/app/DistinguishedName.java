/*
 * Parses a DER name into six attribute fields plus the inherited name, and writes them back as
 * DER. decode keeps the bytes it read as the cached encoding, which encode and encodedLength
 * return until a setter clears it; after that they rebuild it from the fields in a fixed order.
 * Equality compares the seven fields one by one, and the hash comes from toString, so equal names
 * hash alike.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import app.asn1.Asn1Helper;
import app.asn1.TagHeader;

/**
 * A class representing a distinguished name
 * in an x.509 certificate, something like
 * CN=...,O=...,L=...,ST=...,C=...
 */
public class DistinguishedName
	extends BaseName
	implements DerEncodable
{
	static final long serialVersionUID = 2194092012892817318L;

	private String country;
	private String state;
	private String locality;
	private String organization;
	private String orgUnit;
	private String email;

	/**
	 * These are cached DER bytes. encode and encodedLength return them as long as they are set,
	 * and the setters in this class clear them.
	 */
	private byte[] encoded;

	public DistinguishedName()
	{
		super();
	}

	public void decode(InputStream in)
		throws IOException
	{
		// Clears the six attribute fields first, so one that the new input lacks reads as null
		// afterwards.
		email = null;
		orgUnit = null;
		organization = null;
		locality = null;
		state = null;
		country = null;

		TagHeader hdr = new TagHeader();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// RDNSequence
		hdr.decode(in);
		// The outer header is re-encoded and joined to its contents, so the cache holds the whole
		// sequence and the walk below starts at that outer header again.
		hdr.encode(bout);
		bout.write(hdr.readContents(in));
		encoded = bout.toByteArray();

		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		// Only headers are read for anything but an OID, so the loop steps into each SET and
		// SEQUENCE instead of over it and meets every OID, with its string value right after it,
		// in turn.
		while (bin.available() > 0)
		{
			hdr.decode(bin);
			if (hdr.tagNumber == TagHeader.TAG_OBJECT_IDENTIFIER)
			{
				int[] oid = Asn1Helper.readOid(hdr, bin);
				// Any other string tag fails the whole decode.
				hdr.decode(bin);
				// PrintableString, T61String or IA5String
				if (hdr.tagNumber == TagHeader.TAG_PRINTABLE_STRING ||
					hdr.tagNumber == TagHeader.TAG_T61_STRING ||
					hdr.tagNumber == TagHeader.TAG_IA5_STRING)
					setAttribute(oid, Asn1Helper.readStringValue(hdr, bin));
				// UTF8String (as most certificate tools write names) or BMPString
				else if (hdr.tagNumber == TagHeader.TAG_UTF8_STRING)
					setAttribute(oid, new String(hdr.readContents(bin), java.nio.charset.StandardCharsets.UTF_8));
				else if (hdr.tagNumber == TagHeader.TAG_BMP_STRING)
					setAttribute(oid, new String(hdr.readContents(bin), java.nio.charset.StandardCharsets.UTF_16BE));
				else
					throw new IOException("Unknown string type in attribute value.");
			}
		}
	}

	private void setAttribute(int[] oid, String value)
	{
		if (Asn1Helper.isPrefixOf(Asn1Helper.x500AttrOid, oid))
		{
			// The arc after the prefix picks the field: 3 sets name, 6 country, 7 locality, 8
			// state, 10 organization and 11 orgUnit; any other arc is dropped.
			switch (oid[Asn1Helper.x500AttrOid.length])
			{
			case 3:
				name = value;
				break;
			case 6:
				country = value;
				break;
			case 7:
				locality = value;
				break;
			case 8:
				state = value;
				break;
			case 10:
				organization = value;
				break;
			case 11:
				orgUnit = value;
				break;
			}
		}
		else if (Asn1Helper.isPrefixOf(Asn1Helper.pkcs1Oid, oid))
		{
			// Under this prefix only the arcs 9 then 1 are kept, as the email.
			if (oid[Asn1Helper.pkcs1Oid.length] == 9 &&
				oid[Asn1Helper.pkcs1Oid.length + 1] == 1) // email address
				email = value;
		}
	}

	public void encode(OutputStream out)
		throws IOException
	{
		if (encoded == null)
			buildEncoding();
		out.write(encoded);
	}

	/**
	 * Each present field becomes its own SET, and all of them are wrapped in one SEQUENCE whose
	 * header length is the total attribute byte count.
	 */
	private void buildEncoding()
	{
		try
		{
			ByteArrayOutputStream attributes = new ByteArrayOutputStream();
			ByteArrayOutputStream sequence = new ByteArrayOutputStream();

			// This order is fixed whatever order decode met the attributes in, so a rebuilt
			// encoding can differ from bytes that decode had cached.
			encodeAttribute(country, 6, attributes);
			encodeAttribute(state, 8, attributes);
			encodeAttribute(locality, 7, attributes);
			encodeAttribute(organization, 10, attributes);
			encodeAttribute(orgUnit, 11, attributes);
			encodeAttribute(name, 3, attributes);
			encodeEmailAttribute(email, 1, attributes);

			byte[] encoded = attributes.toByteArray();
			Asn1Helper.sequenceHeader(encoded.length).encode(sequence);
			sequence.write(encoded);

			this.encoded = sequence.toByteArray();
		}
		catch (IOException e)
		{
		}
	}

	private void encodeAttribute(String value, int attr, OutputStream out)
		throws IOException
	{
		if (value == null)
			return;

		// The OID is the prefix plus one arc; for attr 6 it is the prefix followed by 6, which
		// setAttribute maps back to country.
		int[] oid = new int[Asn1Helper.x500AttrOid.length + 1];
		System.arraycopy(Asn1Helper.x500AttrOid, 0, oid, 0, oid.length - 1);
		oid[oid.length - 1] = attr;
		writeAttribute(value, oid, out);
	}

	private void encodeEmailAttribute(String value, int attr, OutputStream out)
		throws IOException
	{
		if (value == null)
			return;

		// The email OID takes two arcs after its prefix, 9 and then attr, which buildEncoding
		// passes as 1, the pair setAttribute checks for.
		int[] oid = new int[Asn1Helper.pkcs1Oid.length + 2];
		System.arraycopy(Asn1Helper.pkcs1Oid, 0, oid, 0, oid.length - 2);
		oid[oid.length - 2] = 9;
		oid[oid.length - 1] = attr;
		writeAttribute(value, oid, out);
	}

	private void writeAttribute(String value, int[] oid, OutputStream out)
		throws IOException
	{
		if (value == null)
			return;

		// Is the value a printable string or not?
		boolean printable = true;
		for (int i = 0; i < value.length(); i++)
		{
			if (!isPrintable(value.charAt(i)))
			{
				printable = false;
				break;
			}
		}

		// IA5String holds 7-bit characters alone; a value with others goes as a UTF8String.
		byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		TagHeader oidHdr = Asn1Helper.oidHeader(oid);
		// A value of only PrintableString characters goes as PrintableString; otherwise a UTF-8
		// length equal to the char count, meaning every char is below 0x80, gives IA5String;
		// anything else gives UTF8String with the UTF-8 byte count as length. For example "a@b"
		// holds '@', so it is not printable, but its 3 bytes match its 3 chars, so it goes as
		// IA5String; "é" has 2 bytes for 1 char and goes as UTF8String.
		TagHeader strHdr = printable ?
			Asn1Helper.printableStringHeader(value) :
			bytes.length == value.length() ?
			Asn1Helper.ia5StringHeader(value) :
			new TagHeader(TagHeader.TAG_UTF8_STRING, 0, 0, bytes.length);
		// Each attribute nests as SET { SEQUENCE { OID, string } }, and each outer length counts
		// the whole header and contents of what it holds.
		TagHeader seqHdr = Asn1Helper.sequenceHeader(oidHdr.totalLength() + strHdr.totalLength());

		Asn1Helper.setHeader(seqHdr.totalLength()).encode(out);
		seqHdr.encode(out);
		oidHdr.encode(out);
		Asn1Helper.writeOid(oid, out);
		strHdr.encode(out);
		for (int i = 0; i < bytes.length; i++)
		{
			// One byte for each char of printable and IA5 text.
			out.write(bytes[i]);
		}
	}

	/**
	 * These are the letters, digits and punctuation the ASN.1 PrintableString type allows; '@',
	 * '*' and '_' are among the characters it lacks.
	 */
	private static boolean isPrintable(char ch)
	{
		return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || // basic latin
			ch >= '0' && ch <= '9' || ch == ' ' || ch == '\'' || ch == '(' || ch == ')' ||
			ch == '+' || ch == ',' || ch == '-' || ch == '.' || ch == '/' || ch == ':' ||
			ch == '=' || ch == '?';
	}

	public int encodedLength()
	{
		if (encoded == null)
			buildEncoding();
		return encoded.length;
	}

	/**
	 * Lists fields in the order Email, CN, OU, O, L, ST, C, skipping nulls and dropping the last
	 * comma; a name with only CN "a" and C "b" gives "CN=a,C=b", and an empty name gives "".
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		if (email != null)
			buf.append("Email=" + email + ",");
		if (name != null)
			buf.append("CN=" + name + ",");
		if (orgUnit != null)
			buf.append("OU=" + orgUnit + ",");
		if (organization != null)
			buf.append("O=" + organization + ",");
		if (locality != null)
			buf.append("L=" + locality + ",");
		if (state != null)
			buf.append("ST=" + state + ",");
		if (country != null)
			buf.append("C=" + country + ",");
		if (buf.length() != 0)
			buf.setLength(buf.length() - 1);

		return buf.toString();
	}

	/**
	 * A field matches when both sides are null or both hold equal strings; the argument itself
	 * must not be null.
	 */
	public boolean equalsName(DistinguishedName name)
	{
		if (name.getName() == null)
		{
			if (this.name != null)
				return false;
		}
		else if (!name.getName().equals(this.name))
			return false;

		if (name.getCountry() == null)
		{
			if (this.country != null)
				return false;
		}
		else if (!name.getCountry().equals(this.country))
			return false;

		if (name.getState() == null)
		{
			if (this.state != null)
				return false;
		}
		else if (!name.getState().equals(this.state))
			return false;

		if (name.getLocality() == null)
		{
			if (this.locality != null)
				return false;
		}
		else if (!name.getLocality().equals(this.locality))
			return false;

		if (name.getOrganization() == null)
		{
			if (this.organization != null)
				return false;
		}
		else if (!name.getOrganization().equals(this.organization))
			return false;

		if (name.getOrgUnit() == null)
		{
			if (this.orgUnit != null)
				return false;
		}
		else if (!name.getOrgUnit().equals(this.orgUnit))
			return false;

		if (name.getEmail() == null)
		{
			if (this.email != null)
				return false;
		}
		else if (!name.getEmail().equals(this.email))
			return false;

		return true;
	}

	public boolean equals(Object o)
	{
		if (o instanceof DistinguishedName)
			return equalsName((DistinguishedName) o);
		else
			return false;
	}

	/**
	 * Hashing toString keeps hashCode in step with equalsName, since names with the same seven
	 * fields print the same string.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}

	public void setName(String name)
	{
		super.setName(name);
		encoded = null;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
		encoded = null;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
		encoded = null;
	}

	public String getLocality()
	{
		return locality;
	}

	public void setLocality(String locality)
	{
		this.locality = locality;
		encoded = null;
	}

	public String getOrganization()
	{
		return organization;
	}

	public void setOrganization(String organization)
	{
		this.organization = organization;
		encoded = null;
	}

	public String getOrgUnit()
	{
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit)
	{
		this.orgUnit = orgUnit;
		encoded = null;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
		encoded = null;
	}
}
