package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.DerEncodable;

/**
 * ASN.1 SEQUENCE type. Represent a sequence of elements. Implementation
 * provides read access to SEQUENCE content as Vector (or by element number).
 */
public class Sequence implements Asn1Value {

  private Vector elements;

  private TagHeader header;

  private byte[] encoded;

  /** Constructed sets content length */
  private int contentLength;

  /**
   * <code>public Sequence()</code>
   * 
   * Constructs an empty sequence.
   */
  public Sequence() {
    elements = new Vector();
    contentLength = 0;
    // An empty sequence encodes as a header with length 0.
    header = Asn1Helper.sequenceHeader(0);
  }

  /**
   * <code>public Sequence(InputStream stream)
   * 
   * Constructs SEQUENCE object from DER encoded input stream.
   * 
   * @param stream an input stream with DER-encoded object.
   */
  public Sequence(final InputStream stream) throws IOException {
    decode(stream);
  }

  /**
   * <code>public Vector getElements()</code>
   * 
   * Retrieves object's composition elements as vector.
   * 
   * @return Vector containing Asn1Obj elements of compound object.
   */
  public Vector getElements() {
    return elements;
  }

  public Asn1Value getElement(int i) {
    return (Asn1Value) elements.elementAt(i);
  }

  /**
   * Add (append to the sequence) more element.
   * 
   * equivalent to addElement.
   * 
   * @param elem
   */
  public Sequence add(final Asn1Value elem) {
    elements.addElement(elem);
    // The element's length is taken at add time. Later changes to an added element, such as adding
    // to a nested Sequence, are not reflected in this length.
    contentLength += elem.encodedLength();

    this.header = Asn1Helper.sequenceHeader(contentLength);
    // Clears the cached encoding so the next encode includes the new element.
    encoded = null;

    return this;
  }

  /**
   * <code>public void encode(N)</code>
   * 
   * Puts SEQUENCE object content into output stream.
   * 
   * @param stream an stream to receive encoded data
   * @exception java.io.IOException thrown in case of output stream exception or
   *              internal encoding error.
   */
  public void encode(final OutputStream stream) throws IOException {

    // After decode this holds the bytes as read, so a decoded sequence re-encodes to its exact
    // input.
    if (encoded != null) {
      stream.write(encoded);
      return;
    }

    ByteArrayOutputStream sink = new ByteArrayOutputStream();

    header.encode(sink);

    Enumeration e = elements.elements();
    while (e.hasMoreElements())
      ((Asn1Value) e.nextElement()).encode(sink);

    encoded = sink.toByteArray();
    stream.write(encoded);
  }

  /**
   * <code>public void decode(InputStream)
   * 
   * Decodes SEQUENCE object from input DER-encoded stream.
   *
   * @param stream an input stream with DER-encoded object.
   * @exception java.io.IOException thrown on input stream reading error.
   */
  public void decode(final InputStream stream) throws IOException {
    header = new TagHeader();
    header.decode(stream);

    // The header is re-encoded together with the contents into encoded. Decoding it again from
    // that buffer leaves in at the first element.
    encoded = header.readEncoded(stream);
    ByteArrayInputStream in = new ByteArrayInputStream(encoded);

    header.decode(in);

    if (header.tagClass != TagHeader.CLASS_UNIVERSAL)
      throw new IOException("Only UNIVERSAL tags are supported in this method");

    // Only definite-length constructed encoding passes. Indefinite length fails here because
    // decodeLength marks it ENCODING_INDEFINITE.
    if (header.encoding != TagHeader.ENCODING_CONSTRUCTED)
      throw new IOException("Got method " + header.encoding
          + " instead of CONSTRUCTED_DEFINITE");

    if (header.tagNumber != TagHeader.TAG_SEQUENCE)
      throw new IOException("Got tag " + header.tagNumber
          + " instead of SEQUENCE");

    contentLength = header.length;
    int count = 0;
    elements = new Vector();

    // Elements are read until their summed encoded lengths reach the declared length; an overrun
    // fails the check below.
    while (count < contentLength) {
      DerEncodable o = Asn1Helper.readComponent(in);
      elements.addElement(o);
      count += o.encodedLength();
    }
    if (count != contentLength)
      throw new IOException("Incorrect sequence length");

  }

  public int encodedLength() {
    return header.totalLength();
  }
}
