package app.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ASN.1 OCTET STRING type. Use this value to work with arbitrary
 * binary data.
 */
public class OctetString implements Asn1Value {
    
    /** Contents of an OCTET STRING. */
    private byte[] content;
    
    private TagHeader header;
    
    /**
     * <code>public OctetString(byte[] contents)</code>
     *
     * Constructs OCTET STRING object from binary contents. Contents is used
     * directly, so DO NOT use passed array later or construct unpredictable
     * results.
     *
     * @param contents binary contents to hold.
     */
    public OctetString(final byte[] contents) {
        // The array is kept by reference. The header length is taken from it now, so changing its
        // bytes later changes the output without breaking the length.
        content = contents;

        header = Asn1Helper.octetStringHeader(content);
    }
    
    /**
     * <code>public OctetString(InputStream stream)</code>
     *
     * Constructs OCTET STRING object by decoding input stream holding
     * encoded OCTET STRING structure.
     *
     * @param stream an input stream with DER-encoded object.
     */
    public OctetString(final InputStream stream) throws IOException {
        decode(stream);
    }

    /**
     * Retrieves object's contents as byte array.
     *
     * @return byte content array.
     */
    public byte[] getContent() { return content; }

    /**
     * <code>public void encode(N)</code>
     *
     * Put <code>OctetString</code> object content into output stream.
     *
     * @param stream an stream to receive encoded data
     * @exception java.io.IOException thrown in case of output stream 
     * exception or internal encoding error.
     */
    public void encode(OutputStream stream) throws IOException {
        header.encode(stream);
        stream.write(content);
    }
    
    /**
     * <code>public void decode(InputStream)
     *
     * Decodes object from input DER-encoded stream.
     *
     * @param stream an input stream with DER-encoded object.
     * @exception java.io.IOException thrown on input stream reading error.
     */
    public void decode(InputStream in) throws IOException {
        header = new TagHeader();
        header.decode(in);
        // Class and tag number are checked; reading the contents is left to
        // Asn1Helper.readOctetString using the decoded header.
        if (header.tagClass != TagHeader.CLASS_UNIVERSAL)
          throw new IOException("Only UNIVERSAL tags are supported in this method");
        
        if (header.tagNumber != TagHeader.TAG_OCTET_STRING)
          throw new IOException(
              "Got tag " + header.tagNumber + " instead of OCTET STRING");
        
        this.content = Asn1Helper.readOctetString(header, in);     
    }

    public int encodedLength() {
        return header.totalLength();
    }

}
