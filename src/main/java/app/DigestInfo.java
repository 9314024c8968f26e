package app;

import app.asn1.Asn1Null;
import app.asn1.Asn1Value;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for reading and writing ASN.1 encoded digest info objects.
 */
public final class DigestInfo implements Asn1Value {
  //
  // OIDs for MD5 and SHA-1 algorithms.
  //
  private static final int[] MD5_OID = { 1, 2, 840, 113549, 2, 5 };
  private static final int[] SHA1_OID = { 1, 3, 14, 3, 2, 26 };

  private int algorithm;
  private byte[] digest;
  private Sequence digestAlgId;
  private Sequence encodedCache = null;

  /**
   * public DigestInfo(int algorithm, byte[] digest)
   * 
   * Create a digest info structure.
   * 
   * @param algorithm digest algorithm (1 for SHA-1, 5 for MD5)
   * @param digest digest value
   */
  public DigestInfo(int algorithm, byte[] digest) {
    this.algorithm = algorithm;
    this.digest = digest;
    try {
      this.digestAlgId = DigestInfo.buildAlgorithmId(algorithm);
    } catch (IOException e) {
      throw new RuntimeException("Digest algorithm not supported.");
    }
  }

  /**
   * public DigestInfo(InputStream in)
   * 
   * Construct a digest info structure from an input stream.
   * 
   * @param in input stream
   * @throws IOException on read error
   */
  public DigestInfo(InputStream in) throws IOException {
    this.decode(in);
  }

  /*
   * Getters and setters.
   */

  /**
   * public int getAlgorithm()
   * 
   * Return the digest algorithm.
   * 
   * @return algorithm (1 for SHA-1, 5 for MD5)
   */
  public int getAlgorithm() {
    return this.algorithm;
  }

  /**
   * public byte[] getDigest()
   * 
   * Return the digest value.
   * 
   * @return digest value
   */
  public byte[] getDigest() {
    return this.digest;
  }

  /**
   * public boolean matches(int algorithm, byte[] digest)
   * 
   * Return true if we match the given algorithm and digest value.
   * 
   * @param algorithm (1 for SHA-1, 5 for MD5)
   * @param digest digest value
   * @return true if we have the same values.
   */
  public boolean matches(int algorithm, byte[] digest) {
    return algorithm == this.algorithm
        && Digest.arraysEqual(digest, this.digest);
  }

  /**
   * Return true if the obj is a DigestInfo with the same algorithm and value as
   * us.
   */
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof DigestInfo) {
      return this.matches(((DigestInfo) obj).algorithm,
          ((DigestInfo) obj).digest);
    } else {
      return false;
    }
  }

  /**
   * Return a hash code consistent with equals.
   */
  public int hashCode() {
    return 31 * this.algorithm + java.util.Arrays.hashCode(this.digest);
  }

  /**
   * public String toString()
   * 
   * Return a representation of the digest info.
   * 
   * @return digest info
   */
  public String toString() {
    return this.algorithm + ": " + TlsUtils.toHexString(this.digest);
  }

  /*
   * Encoding members.
   */

  /*
   * Read our values from the given input stream.
   */
  public void decode(InputStream in) throws IOException {
    // Verify the input. We want something of the following form:
    // DigestInfo ::= SEQUENCE {
    // digestAlgorithm AlgorithmIdentifier,
    // digest OCTET STRING }
    // AlgorithmIdentifier ::= SEQUENCE {
    // algorithm OBJECT IDENTIFIER,
    // parameters ANY DEFINED BY algorithm OPTIONAL }
    Sequence seq = new Sequence(in);
    this.digestAlgId = (Sequence) seq.getElement(0);
    this.algorithm = DigestInfo.parseAlgorithm(this.digestAlgId);
    this.digest = ((OctetString) seq.getElement(1)).getContent();
    this.clearEncodedCache();
  }

  /**
   * Write us to the given output stream.
   */
  public void encode(OutputStream out) throws IOException {
    this.encodeSequence().encode(out);
  }

  /**
   * Return the length of our encoded form in bytes.
   */
  public int encodedLength() {
    return this.encodeSequence().encodedLength();
  }

  /*
   * Flush the encoded value cache.
   */
  private void clearEncodedCache() {
    this.encodedCache = null;
  }

  /*
   * Encode as a sequence value.
   */
  private Sequence encodeSequence() {
    if (this.encodedCache == null) {
      Sequence seq = new Sequence();
      seq.add(this.digestAlgId);
      seq.add(new OctetString(this.digest));
      this.encodedCache = seq;
    }
    return this.encodedCache;
  }

  /*
   * Parse common digest algorithm identifiers according to the OID described in
   * the sequence.
   */
  private static int parseAlgorithm(Sequence seq) throws IOException {
    // Dig out the algorithm OID:
    ObjectIdentifier algOid = (ObjectIdentifier) seq.getElement(0);
    if (java.util.Arrays.equals(algOid.getComponents(), DigestInfo.MD5_OID)) {
      return 5;
    }
    if (java.util.Arrays.equals(algOid.getComponents(), DigestInfo.SHA1_OID)) {
      return 1;
    }
    throw new IOException("Unsupported hash algorithm: " + algOid.toString());
  }

  /**
   * Build an algorithm identifier for use within a digest info sequence.
   */
  private static Sequence buildAlgorithmId(int algorithm) throws IOException {
    Sequence seq = new Sequence();

    switch (algorithm) {
    case 1:
      seq.add(new ObjectIdentifier(DigestInfo.SHA1_OID));
      seq.add(new Asn1Null());
      break;
    case 5:
      seq.add(new ObjectIdentifier(DigestInfo.MD5_OID));
      seq.add(new Asn1Null());
      break;
    default:
      throw new IOException("Digest algorithm not supported.");
    }
    return seq;
  }

  /**
   * Return the OID values for a digest algorithm.
   */
  public static int[] oidForAlgorithm(int algorithm) {
    switch (algorithm) {
    case 1:
      return DigestInfo.SHA1_OID;
    case 5:
      return DigestInfo.MD5_OID;
    default:
      throw new RuntimeException("Unsupported digest algorithm.");
    }
  }

}
