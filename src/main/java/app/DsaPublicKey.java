/*
 * Holds a DSA public value y, its parameters and an algorithm OID, and reads and writes them as a
 * DER SEQUENCE of an algorithm SEQUENCE (OID then parameters) and a BIT STRING holding y as an
 * INTEGER. encodedLength works out the same header chain as encode without writing anything.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import app.asn1.Asn1Helper;
import app.asn1.TagHeader;

/**
 * A class representing a DSA public key.
 */
public class DsaPublicKey
	implements PublicKeyHolder, DerEncodable
{
	static final long serialVersionUID = -3520239407716880514L;

	private BigInteger y;
	private DsaParams params;
	private int[] oid;

	public DsaPublicKey(BigInteger y, DsaParams params)
	{
		this.y = y;
		this.params = params;
		oid = DsaParams.OID_DSA_OIW_SHA;
	}

	public DsaPublicKey(InputStream in)
		throws IOException
	{
		decode(in);
	}

	public DsaPublicKey(byte[] encoded)
		throws IOException
	{
		this(new ByteArrayInputStream(encoded));
	}

	public BigInteger getValue()
	{
		return y;
	}

	public DsaParams getParams()
	{
		return params;
	}

	public int[] getOid()
	{
		return oid;
	}

	/**
	 * The first three header reads take the outer SEQUENCE, the algorithm SEQUENCE and the OID
	 * header that readOid uses; DsaParams then reads its own part, and the header after it is the
	 * BIT STRING's.
	 */
	public void decode(InputStream in)
		throws IOException
	{
		TagHeader hdr = new TagHeader();
		hdr.decode(in);
		hdr.decode(in);
		hdr.decode(in);
		oid = Asn1Helper.readOid(hdr, in);
		params = new DsaParams(in);
		hdr.decode(in);
		TlsUtils.skipNull(in);
		hdr.decode(in);
		y = Asn1Helper.readInteger(hdr, in);
	}

	public void encode(OutputStream out)
		throws IOException
	{
		TagHeader oidHdr = Asn1Helper.oidHeader(oid);
		TagHeader algHdr = Asn1Helper.sequenceHeader(oidHdr.totalLength() + params.encodedLength());
		TagHeader yHdr = Asn1Helper.integerHeader(y);
		// Tag 3 is BIT STRING; the extra length byte is the leading 0 written before y, which says
		// no bits are unused.
		TagHeader bsHdr = new TagHeader(3, 0, 0, yHdr.totalLength() + 1);

		Asn1Helper.sequenceHeader(algHdr.totalLength() + bsHdr.totalLength()).encode(out);
		algHdr.encode(out);
		oidHdr.encode(out);
		Asn1Helper.writeOid(oid, out);
		params.encode(out);
		bsHdr.encode(out);
		out.write(0);
		yHdr.encode(out);
		Asn1Helper.writeBigInteger(y, out);
	}

	public int encodedLength()
	{
		TagHeader algHdr = Asn1Helper.sequenceHeader(Asn1Helper.oidHeader(oid).totalLength() + params.encodedLength());
		TagHeader yHdr = Asn1Helper.integerHeader(y);
		TagHeader bsHdr = new TagHeader(3, 0, 0, yHdr.totalLength() + 1);
		return Asn1Helper.sequenceHeader(algHdr.totalLength() + bsHdr.totalLength()).totalLength();
	}

	public String algorithm()
	{
		return "DSA";
	}

	public String format()
	{
		return "X.509";
	}

	public byte[] encoded()
	{
		return TlsUtils.toByteArray(this);
	}

	public String toString()
	{
		return "y = " + y + ", params = {" + params + "}";
	}
}
