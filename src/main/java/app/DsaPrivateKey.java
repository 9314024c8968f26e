package app;

import app.asn1.Asn1Helper;
import app.asn1.TagHeader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Class for reading and writing PKCS#8 encoded DSA private keys.
 */
public class DsaPrivateKey implements PrivateKeyHolder, DerEncodable {
  //
  // Serialization version
  //
  static final long serialVersionUID = -4678983279893649356L;

  //
  // Instance data.
  //
  private BigInteger privateValue; // the secret exponent (x)
  private DsaParams params; // the global parameters p, q and g.
  private int[] algorithmOid; // algorithm OID, if any

  /**
   * public DsaPrivateKey(BigInteger privateValue, DsaParams params)
   * 
   * Construct a DSA private key using the given parameters.
   * 
   * @param privateValue x
   * @param params DSA parameters
   */
  public DsaPrivateKey(BigInteger privateValue, DsaParams params) {
    this.privateValue = privateValue;
    this.params = params;

    // Set default OID:
    this.algorithmOid = DsaParams.OID_DSA_OIW_SHA;
  }

  /**
   * public DsaPrivateKey(InputStream in)
   * 
   * Construct from the given input stream.
   * 
   * @param in input stream
   * @throws IOException on read error
   */
  public DsaPrivateKey(InputStream in) throws IOException {
    this.decode(in);
  }

  /**
   * public DsaPrivateKey(File file)
   * 
   * Construct from the given file.
   * 
   * @param file file to read from
   * @throws IOException on read error
   */
  public DsaPrivateKey(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      this.decode(in);
    } finally {
      in.close();
    }
  }

  /**
   * public DsaPrivateKey(byte[] encoded)
   * 
   * Construct from the given bytes.
   * 
   * @param encoded bytes
   * @throws IOException on read error
   */
  public DsaPrivateKey(byte[] encoded) throws IOException {
    this(new ByteArrayInputStream(encoded));
  }

  //
  // Getters
  //

  /**
   * public BigInteger getPrivateValue()
   * 
   * Return the private value.
   * 
   * @return x
   */
  public BigInteger getPrivateValue() {
    return this.privateValue;
  }

  /**
   * public DsaParams getParams()
   * 
   * Return the parameters.
   * 
   * @return DSA paramaters
   */
  public DsaParams getParams() {
    return this.params;
  }

  /**
   * public int[] getAlgorithmOid()
   * 
   * Return the algorithm OID.
   * 
   * @return algorithm OID
   */
  public int[] getAlgorithmOid() {
    return this.algorithmOid;
  }

  //
  // Encoding interface.
  //

  /*
   * Read our values from the given input stream.
   */
  public void decode(InputStream in) throws IOException {
    // Parse DSAPrivateKey from ASN.1:
    // DSAPrivateKey ::= SEQUENCE {
    // version INTEGER, -- written as 0
    // privateKeyAlgorithm AlgorithmIdentifier,
    // privateKey OCTET STRING }
    // AlgorithmIdentifier ::= SEQUENCE {
    // algorithm OBJECT IDENTIFIER,
    // parameters ANY DEFINED BY algorithm OPTIONAL }
    //
    // DSAAlgorithm ::= SEQUENCE {
    // p INTEGER,
    // q INTEGER,
    // g INTEGER }
    //
    // Read the DSAPrivateKey sequence contents:
    TagHeader hdr = new TagHeader();
    hdr.decode(in); // 30 blah
    // Skip version element:
    hdr.decode(in); // 02 01 00
    hdr.skipContents(in);

    // Parse algorithm identifier:
    hdr.decode(in); // 30 blah
    hdr.decode(in); // 06
    this.algorithmOid = Asn1Helper.readOid(hdr, in);

    // Parse DsaParams:
    this.params = new DsaParams(in);

    // Parse private value:
    hdr.decode(in); // 04 xx
    hdr.decode(in); // 02 xx
    this.privateValue = Asn1Helper.readInteger(hdr, in);
  }

  /**
   * public void encode(OutputStream out)
   * 
   * Encode us to the given output stream.
   * 
   * @param out output stream
   * @throws IOException on write error
   */
  public void encode(OutputStream out) throws IOException {
    // Encode as previous.
    // Write as PKCS#8 key:
    TagHeader verHdr = Asn1Helper.intHeader(0);
    TagHeader algOidHdr = Asn1Helper.oidHeader(this.algorithmOid);
    TagHeader algHdr = Asn1Helper.sequenceHeader(algOidHdr.totalLength()
        + this.params.encodedLength());
    TagHeader privKeyHdr = Asn1Helper.integerHeader(this.privateValue);
    TagHeader wrapPrivKeyHdr = new TagHeader(4, 0, 0, privKeyHdr.totalLength());
    Asn1Helper.sequenceHeader(
        verHdr.totalLength() + algHdr.totalLength()
            + wrapPrivKeyHdr.totalLength()).encode(out);
    verHdr.encode(out);
    Asn1Helper.writeIntegerValue(0, out);
    algHdr.encode(out);
    algOidHdr.encode(out);
    Asn1Helper.writeOid(this.algorithmOid, out);
    this.params.encode(out);
    wrapPrivKeyHdr.encode(out);
    privKeyHdr.encode(out);
    Asn1Helper.writeBigInteger(this.privateValue, out);
  }

  public int encodedLength() {
    TagHeader verHdr = Asn1Helper.intHeader(0);
    TagHeader algOidHdr = Asn1Helper.oidHeader(this.algorithmOid);
    TagHeader algHdr = Asn1Helper.sequenceHeader(algOidHdr.totalLength()
        + this.params.encodedLength());
    TagHeader privKeyHdr = Asn1Helper.integerHeader(this.privateValue);
    TagHeader wrapPrivKeyHdr = new TagHeader(4, 0, 0, privKeyHdr.totalLength());
    return Asn1Helper.sequenceHeader(
        verHdr.totalLength() + algHdr.totalLength()
            + wrapPrivKeyHdr.totalLength()).totalLength();
  }

  //
  // Implement PrivateKeyHolder interface.
  //

  /**
   * public String getAlgorithm()
   * 
   * Return the algorithm name ("DSA").
   * 
   * @return algorithm name
   */
  public String getAlgorithm() {
    return "DSA";
  }

  /**
   * public String getFormat()
   * 
   * Return the encoding format ("PKCS#8").
   * 
   * @return encoding format
   */
  public String getFormat() {
    return "PKCS#8";
  }

  /**
   * public byte[] getEncoded()
   * 
   * Return us as DER bytes.
   * 
   * @return DER bytes
   */
  public byte[] getEncoded() {
    return TlsUtils.toByteArray(this);
  }

  /**
   * Return a string representation.
   */
  public String toString() {
    return "x = " + this.privateValue + ", params = {" + this.params + "}";
  }
}
