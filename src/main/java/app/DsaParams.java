package app;

import app.asn1.Asn1Helper;
import app.asn1.TagHeader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Class for reading and writing DSA parameters.
 */
public class DsaParams implements DerEncodable, Serializable {
  //
  // Instance data.
  //
  private BigInteger prime; // p
  private BigInteger subprime; // q
  private BigInteger generator; // g

  //
  // DSA-related algorithm OIDs.
  //
  public static final int[] OID_DSA_OIW_SHA = { 1, 3, 14, 3, 2, 12 };
  public static final int[] OID_DSA_OIW_SHA1 = { 1, 3, 14, 3, 2, 13 };
  public static final int[] OID_DSA_OIW_SHA1_ALT = { 1, 3, 14, 3, 2, 27 };
  public static final int[] OID_DSA = { 1, 2, 840, 10040, 4, 1 };
  public static final int[] OID_DSA_WITH_SHA1 = { 1, 2, 840, 10040, 4, 3 };

  /**
   * public DsaParams(InputStream in)
   * 
   * Construct from the given input stream
   * 
   * @param in input stream
   * @throws IOException on read error
   */
  public DsaParams(InputStream in) throws IOException {
    this.decode(in);
  }

  /**
   * public DsaParams(BigInteger prime, BigInteger subprime, BigInteger
   * generator)
   * 
   * Construct from the given values.
   * 
   * @param prime p
   * @param subprime q
   * @param generator g
   */
  public DsaParams(BigInteger prime, BigInteger subprime, BigInteger generator) {
    this.prime = prime;
    this.subprime = subprime;
    this.generator = generator;
  }

  //
  // Getters.
  //

  /**
   * public BigInteger getPrime()
   * 
   * Return the field prime.
   * 
   * @return p
   */
  public BigInteger getPrime() {
    return this.prime;
  }

  /**
   * public BigInteger getSubprime()
   * 
   * Return the subprime.
   * 
   * @return q
   */
  public BigInteger getSubprime() {
    return this.subprime;
  }

  /**
   * public BigInteger getGenerator()
   * 
   * Return the generator.
   * 
   * @return g
   */
  public BigInteger getGenerator() {
    return this.generator;
  }

  //
  // Encoding interface.
  //

  /*
   * Read in our values.
   */
  public void decode(InputStream in) throws IOException {
    // Parse DsaParams from ASN.1:
    // DsaParams ::= SEQUENCE {
    // p INTEGER,
    // q INTEGER,
    // g INTEGER }
    TagHeader hdr = new TagHeader();
    hdr.decode(in);
    hdr.decode(in);
    this.prime = Asn1Helper.readInteger(hdr, in);
    hdr.decode(in);
    this.subprime = Asn1Helper.readInteger(hdr, in);
    hdr.decode(in);
    this.generator = Asn1Helper.readInteger(hdr, in);
  }

  /**
   * public void encode(OutputStream out)
   * 
   * Encode us to the given output stream.
   * 
   * @param out to write to
   * @throws IOException on write failure
   */
  public void encode(OutputStream out) throws IOException {
    // Encode as ASN.1 (see read above)
    TagHeader phdr = Asn1Helper.integerHeader(this.prime);
    TagHeader qhdr = Asn1Helper.integerHeader(this.subprime);
    TagHeader ghdr = Asn1Helper.integerHeader(this.generator);
    Asn1Helper.sequenceHeader(
        phdr.totalLength() + qhdr.totalLength() + ghdr.totalLength()).encode(
        out);
    phdr.encode(out);
    Asn1Helper.writeBigInteger(this.prime, out);
    qhdr.encode(out);
    Asn1Helper.writeBigInteger(this.subprime, out);
    ghdr.encode(out);
    Asn1Helper.writeBigInteger(this.generator, out);
  }

  public int encodedLength() {
    TagHeader phdr = Asn1Helper.integerHeader(this.prime);
    TagHeader qhdr = Asn1Helper.integerHeader(this.subprime);
    TagHeader ghdr = Asn1Helper.integerHeader(this.generator);
    return Asn1Helper.sequenceHeader(
        phdr.totalLength() + qhdr.totalLength() + ghdr.totalLength())
        .totalLength();
  }

  /**
   * public String toString()
   * 
   * Return a string representation.
   * 
   * @return p, q and g
   */
  public String toString() {
    return "p = " + this.prime + ", q = " + this.subprime + ", g = "
        + this.generator;
  }
}
