package app.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN.1 INTEGER type. This class support to work with
 * arbitrary sized integers but case it into BigInteger. 
 */
public class Asn1Integer implements Asn1Value {
    
    private BigInteger value;
    private TagHeader header;
    
    public Asn1Integer(long value) {
        // Widened to BigInteger so that both constructors share one representation.
        this(BigInteger.valueOf(value));
    }

    /**
     * Construct an Asn1Integer object containing passed in
     * BigInteger value.
     *
     * @param value a BigInteger value.
     */
    public Asn1Integer(final BigInteger value) {
        this.value = value;
        // The header is computed once from the value; BigInteger is immutable, so it stays
        // consistent with what encode writes.
        this.header = Asn1Helper.integerHeader(value);
    }

    /**
     * <code>public Asn1Integer(InputStream)</code>
     *
     * Construct an <code>Asn1Integer</code> object out of
     * DER-encoded INTEGER object.
     *
     * @param stream an input stream with DER-encoded object.
     */
    public Asn1Integer(final InputStream stream) throws IOException {
        decode(stream);
    }
    
    /**
     * <code>public BigInteger getValue()</code>
     *
     * Retrieves this object's content value as BigInteger.
     *
     * @return a BigInteger value.
     */
    public BigInteger getValue() {
        return value;
    }
    
    /**
     * <code>public void encode(N)</code>
     *
     * Put <code>Asn1Integer</code> object content into output stream.
     *
     * @param stream an stream to receive encoded data
     * @exception java.io.IOException thrown in case of output stream
     * exception or internal encoding error.
     */
    public void encode(OutputStream stream) throws IOException {
        header.encode(stream);
        Asn1Helper.writeBigInteger(value, stream);
    }
    
    /**
     * <code>public void decode(InputStream)
     *
     * Decodes object from input DER-encoded stream.
     *
     * @param stream an input stream with DER-encoded object.
     * @exception java.io.IOException thrown on input stream reading error.
     */
    public void decode(InputStream stream) throws IOException {
        header = new TagHeader();
        header.decode(stream);
        
        // Class and tag number are checked, but the encoding bit is not. Reading the value is left
        // to Asn1Helper.readInteger using the decoded header.
        if (header.tagClass != TagHeader.CLASS_UNIVERSAL)
            throw new IOException("Only UNIVERSAL tags are supported in this method");
        
        if (header.tagNumber != TagHeader.TAG_INTEGER)
            throw new IOException("Got tag " + header.tagNumber +
                    " instead of INTEGER");
        
        value = Asn1Helper.readInteger(header, stream);
    }

    public int encodedLength() {
        return header.totalLength();
    }
}
