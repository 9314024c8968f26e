package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.TlsUtils;

/**
 * This class is intended to construct simple tagged objects,
 * or to handle implicitly tagged objects.
 * Implicitly tagged constructed values are supported in a way,
 * that outer tag (and only it) is re-encoded.
 *
 */
public class TaggedObject implements Asn1Value {
    
    /**
     * The tag header is always primitive, whatever the encoding of the value that was passed in.
     */
    private TagHeader header;
    private byte[] data;
    
    /**
     * <code>public TaggedObject(byte[] data, int tag)</code>
     *
     * Constructs <code>TaggedObject</code> from binary value
     * and tag number. Tag is of context-specific class.
     *
     * @param data a binary data.
     * @param tagN tag number.
     */
    public TaggedObject(final byte[] data, final int tagN) {
        this(data, tagN, TagHeader.CLASS_CONTEXT);
    }
    
    /**
     * <code>public TaggedObject(byte[] data, int tag, int clazz)</code>
     *
     * Constructs <code>TaggedObject</code> from binary value,
     * tag number and tag class.
     *
     * @param data a binary data.
     * @param tagN tag number.
     * @param clazz tag class.
     */
    public TaggedObject(final byte[] data, final int tagN, final int clazz) {
        setContents(data, tagN, clazz);
    }

    /**
     * <code>public TaggedObject(Asn1Obj value, int tag)</code>
     *
     * Constructs TaggedObject from the provided field value using
     * tag number provided. Tag is of context-specific class.
     * @param value
     * @param tagN
     */
    public TaggedObject(Asn1Value value, final int tagN) {
    	this(value, tagN, 2);
    }

    /**
     * <code>public TaggedObject(Asn1Obj value, int tag, int klass)</code>
     *
     * Constructs TaggedObject from the provided field value using
     * tag number and tag class provided
     * @param value
     * @param tagN
     * @param clazz
     */
    public TaggedObject(Asn1Value value, final int tagN,
    		final int clazz) {
    	
    		// Implicit tagging: the value is encoded, its own header is stripped and only its
    		// contents are kept under the new tag. The original tag number and constructed bit are
    		// lost.
    		final ByteArrayInputStream is =
    			new ByteArrayInputStream(TlsUtils.toByteArray(value));

    		try {
    			final TagHeader hd = new TagHeader(is);
    			setContents(hd.readContents(is), tagN, clazz);
    		} catch (IOException e) {
    			// The constructor declares no checked exceptions, so a decoding failure becomes a
    			// RuntimeException carrying only the message text.
    			throw new RuntimeException(e.toString());
    		}
    }
    
    /**
     * <code>public TaggedObject(InputStream stream)</code>
     *
     * Constructs this object from input stream holding DER encoded
     * of <code>TaggedObject</code>. Tag number and tag class are
     * taken from the stream.
     *
     * @param stream an input stream with encoded object.
     */
    public TaggedObject(final InputStream stream) throws IOException  {
        decode(stream);
    }
    
    /**
     * <code>public TaggedObject(InputStream stream, int number)</code>
     *
     * Constructs this object from input stream holding DER encoded
     * of <code>TaggedObject</code>. Tag number must be <code>number</code>,
     * tag class must be context-specific.
     *
     * @param stream an input stream with encoded object.
     * @param number tag number.
     */
    public TaggedObject(final InputStream stream, final int number)
    throws IOException {
        this(stream, number, 2);
    }
    
    /**
     * <code>public TaggedObject(InputStream stream, int number, int clazz)</code>
     *
     * Constructs TaggedObject from input stream, checking that
     * the decoded tag number and tag class are the provided ones.
     *
     * @param stream input stream with encoded object.
     * @param number tag number.
     * @param clazz tag class.
     */
    public TaggedObject(final InputStream stream, final int number,
    		final int clazz)
    throws IOException {
        // The tag number and class are checked only after decoding, so the stream is consumed even
        // when they do not match.
        decode(stream);
        
        if (header.tagNumber != number)
            throw new IOException("Got tag " + header.tagNumber +
                    " instead of " + number);
        
        if (header.tagClass != clazz)
            throw new IOException("Got tag class " + header.tagClass +
                    " instead of " + clazz);
    }
    
    /**
     * helper method
     */
    private void setContents(byte[] data, int tagN, int clazz) {
        // The array is kept by reference; the header length is fixed to its length here.
        this.data = data;
        header = new TagHeader(tagN, clazz, TagHeader.ENCODING_PRIMITIVE, data.length);
    }
    
    /**
     * <code>public Asn1Object getTagged(int tag)</code>
     *
     * Re-tags contents with provided tag number of UNIVERSAL class
     * and decodes it to an ASN.1 object.
     *
     * @param tag the required object's tag number.
     * @return an instance of <code>Asn1Object</code>, encoded in DER format.
     */
    public Asn1Value getTagged(final int tag) throws IOException {
    	return retag(tag, TagHeader.CLASS_UNIVERSAL);
    }
    
    /**
     * <code>public Asn1Object retag(int tag, int clazz)</code>
     *
     * Re-tags contents with provided tag and provided
     * tag class value and decodes it to an ASN.1 object.
     *
     * @param tag new tag value.
     * @param clazz new tag class value.
     * @return an <code>Asn1Object</code> with retagged contents.
     */
    public Asn1Value retag(int tag, int clazz) throws IOException {
        // Wraps the stored contents in a primitive header with the new tag and decodes them again.
        // For example, getTagged(TagHeader.TAG_INTEGER) reads the contents as an INTEGER.
        TagHeader hd = new TagHeader(tag, clazz, TagHeader.ENCODING_PRIMITIVE, data.length);
        ByteArrayOutputStream os =
                new ByteArrayOutputStream(hd.encodedLength()+data.length);
        
        hd.encode(os);
        os.write(data);
        
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        return Asn1Helper.readComponent(is);
    }
    
    /**
     * <code>public void decode(InputStream in)</code>
     *
     * Decodes stream to TaggedObject.
     *
     * @param in stream to decode.
     * @exception IOException thrown on stream reading error or if decoded
     * tag header encoding is not ENCODING_PRIMITIVE.
     */
    public void decode(final InputStream in) throws IOException {
        final TagHeader hd = new TagHeader(in);
        // decodeLength marks 0x80 lengths as ENCODING_INDEFINITE, so both constructed and
        // indefinite-length input are rejected here.
        if (hd.encoding != TagHeader.ENCODING_PRIMITIVE)
            throw new IOException("Got encoding method " + hd.encoding +
                    " instead of " + TagHeader.ENCODING_PRIMITIVE);
        
        setContents(hd.readContents(in), hd.tagNumber, hd.tagClass);
    }
    
    /**
     * Encodes tagged object to output stream.
     *
     * @param out stream to put encoded data.
     * @exception IOException thrown on stream writing error.
     */
    public void encode(OutputStream out) throws IOException {
        header.encode(out);
        out.write(data);
    }

    public int encodedLength() {
        return header.totalLength();
    }
}
