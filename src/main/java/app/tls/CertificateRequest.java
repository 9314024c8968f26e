/*
 * Parses and writes the body of a certificate request handshake message: a one-byte-counted list
 * of certificate type codes, then a two-byte-counted list of distinguished names, each with its
 * own two-byte length. readBody and writeBody both begin with the 24-bit message length, so
 * getBodyLength counts those three bytes and writeBody subtracts them again. Names are decoded
 * through readAuthority and encoded through writeAuthority, and toString maps type codes to names.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.DistinguishedName;
import app.TlsUtils;
import app.asn1.Asn1Helper;

class CertificateRequest extends HandshakeBody {
	public static final int TYPE_RSA_SIGN = 1, TYPE_DSS_SIGN = 2,
		TYPE_RSA_FIXED_DH = 3, TYPE_DSS_FIXED_DH = 4,
		TYPE_RSA_EPHEMERAL_DH = 5, TYPE_DSS_EPHEMERAL_DH = 6,
		TYPE_FORTEZZA_DMS = 20;
	private byte[] certTypes;
	private DistinguishedName[] certAuthorities;

	public CertificateRequest() {

	}

	public CertificateRequest(byte[] certTypes,
		DistinguishedName[] certAuthorities) {
		this.certTypes = certTypes;
		this.certAuthorities = certAuthorities;
	}

	public void readBody(InputStream stream)
		throws IOException {
		// message length, not needed here
		TlsUtils.readUint24(stream);
		// The count byte is masked to 0..255, so at most 255 type codes are read.
		this.certTypes = new byte[TlsUtils.readUint8(stream)
			& 0xff];
		TlsUtils.readFully(this.certTypes, stream);
		Vector auths =
			new Vector();
		int authsLen = (TlsUtils.readUint16(stream) & 0xffff);
		// Each entry uses up its 2-byte length prefix plus its bytes; e.g. a total of 40 holding
		// two 18-byte names loops twice (40 - 20 - 20 = 0).
		while(authsLen > 0) {
			int authLen = TlsUtils.readUint16(stream)
				& 0xffff;
			authsLen -= (2 + authLen);
			auths.addElement(readAuthority(stream, authLen));
		}
		this.certAuthorities =
			new DistinguishedName[auths.size()];
		auths.copyInto(this.certAuthorities);
	}

	public void writeBody(OutputStream stream) throws IOException {
		// getBodyLength includes the 3 bytes of this length field, which the field itself does not
		// count.
		TlsUtils.writeUint24(getBodyLength() - 3, stream);
		stream.write(this.certTypes.length);
		stream.write(this.certTypes);
		// The total includes each name's 2-byte prefix, because authorityLength adds it.
		TlsUtils.writeUint16((short) authoritiesLength(), stream);
		for(int i = 0;i < this.certAuthorities.length;i++)
			writeAuthority(this.certAuthorities[i], stream);
	}

	int authoritiesLength() {
		int len = 0;
		for(int i = 0;i < this.certAuthorities.length;i++)
			len += authorityLength(this.certAuthorities[i]);
		return len;
	}

	int authorityLength(DistinguishedName auth) {
		return 2 + auth.encodedLength();
	}

	public int getBodyLength() {
		// 4 covers the 3-byte message length and the type-count byte; 2 covers the two-byte total
		// length of the names.
		return 4 + this.certTypes.length
			+ 2 + authoritiesLength();
	}

	public String toString() {
		String ctypes[] = {
			"",
			"rsa_sign",
			"dss_sign",
			"rsa_fixed_dh",
			"dss_fixed_dh",
			"rsa_ephemeral_dh",
			"dss_ephemeral_dh",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"fortezza_dms",
			};
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer("certTypes = {").append(certTypeName(ctypes, this.certTypes[0]))
			.toString());
		for(int i = 1;i < this.certTypes.length;i++)
			buffer.append(new StringBuffer(", ").append(certTypeName(ctypes, this.certTypes[i]))
				.toString());
		buffer.append("}, CAs = \n");
		for(int i = 0;i < this.certAuthorities.length;i++)
			buffer.append(new StringBuffer(String.valueOf(String.valueOf(this.certAuthorities[i])))
				.append(";\n").toString());
		return buffer.toString();
	}

	private static String certTypeName(String[] names, byte type) {
		// Masking makes the code unsigned, so byte values above 127 index or print as 128..255
		// rather than as negatives; codes past the table print as their number.
		int t = type & 0xff;
		return t < names.length ? names[t] : String.valueOf(t);
	}

	DistinguishedName readAuthority(InputStream stream, int len)
		throws IOException {
		byte buffer[] = new byte[len];
		TlsUtils.readFully(buffer, stream);
		ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
		// prepend a SEQUENCE header when the name does not start with one
		if(buffer[0] != 48)
			Asn1Helper.sequenceHeader(len).encode(rawStream);
		// The name bytes follow any added header, so decode reads one complete SEQUENCE from the
		// in-memory stream.
		rawStream.write(buffer);
		ByteArrayInputStream rawInput = new ByteArrayInputStream(
			rawStream.toByteArray());
		DistinguishedName dn = new DistinguishedName();
		dn.decode(rawInput);
		return dn;
	}

	void writeAuthority(DistinguishedName dn,OutputStream stream)
		throws IOException {
		// The prefix is the name's encoded length alone, matching the 2 + encodedLength that
		// authorityLength counts.
		TlsUtils.writeUint16((short) dn.encodedLength(), stream);
		dn.encode(stream);
	}
}
