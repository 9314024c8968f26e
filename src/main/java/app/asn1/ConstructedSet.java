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
 * ASN.1 constructed value with arbitrary tag number and tag class,
 * holding a list of component values.
 */
public class ConstructedSet implements Asn1Value {
   
    /**
     * Holds Asn1Value components; the Vector constructors store the caller's Vector itself.
     */
    private Vector elements = new Vector();

    private int tagNumber;
    private int tagClass;

    private TagHeader header;

    /**
     * Cached full encoding, header included. add clears it and the header so that both are rebuilt
     * with the new content length.
     */
    private byte[] encoded;

    /** Constructed sets content length */
    private int contentLength;

    /**
     * <code>public ConstructedSet(int number)</code>
     *
     * Constructs an empty constructed object of context-specific class.
     */
    public ConstructedSet(final int number) {
        this(number, TagHeader.CLASS_CONTEXT);
    }
    
    public ConstructedSet(final int number, final int klass) {
        tagNumber = number;
        tagClass = klass;
    }
    
    public ConstructedSet(final Asn1Value value, final int number) {
        this(value, number, 2);
    }

    public ConstructedSet(final Asn1Value value, final int number, final int klass) {
        this(number, klass);

        add(value);
    }
    
    public ConstructedSet(final Vector init, final int number) {
        this(init, number, 2);
    }
    
    /**
     * The content length is summed once here. Elements put into the Vector later by any means
     * other than add are not counted.
     */
    public ConstructedSet(final Vector init, final int number, final int klass) {
        this(number, klass);

        elements = init;
        contentLength = 0;

        int size = elements.size();
        for (int i = 0; i < size; i++)
            contentLength += ((Asn1Value)elements.elementAt(i)).encodedLength();
    }

      
    /**
     * <code>public ConstructedSet(InputStream)
     *
     * Constructs DER SET object from input stream. 
     *
     * @param stream an input stream with DER-encoded object.
     */
    public ConstructedSet(final InputStream stream) throws IOException {
        decode(stream);
    }

    public ConstructedSet(final byte[] encoded) throws IOException {
        decode(new ByteArrayInputStream(encoded));
    }
    
    /**
     * <code>public Vector getElements()</code>
     *
     * Retrieves object's composition elements as vector.
     *
     * @return Vector containif Asn1Obj elements of compound object.
     */
    public Vector getElements() { return elements; }

    public Asn1Value getElement(int i) { return (Asn1Value)elements.elementAt(i); }
    
    /**
     * equivalent to addElement.
     *
     * @param elem
     */
    public ConstructedSet add(final Asn1Value elem) {
        elements.addElement(elem);
        contentLength += elem.encodedLength();
        encoded = null;
        header = null;

        return this;
    }
    
    /**
     * <code>public void encode(N)</code>
     *
     * Puts object content into output stream as a constructed value.
     *
     * @param stream an stream to receive encoded data
     * @exception java.io.IOException thrown in case of output stream
     * exception or internal encoding error.
     */
    public void encode(final OutputStream out) throws IOException {

        // After decode this holds the bytes as read, so encoding a decoded set reproduces its
        // input.
        if (encoded != null) {
            out.write(encoded);
            return;
        }

        ByteArrayOutputStream sink = new ByteArrayOutputStream();

        buildHeader().encode(sink);

        Enumeration e = elements.elements();
        while (e.hasMoreElements())
            ((Asn1Value) e.nextElement()).encode(sink);

        encoded = sink.toByteArray();
        out.write(encoded);
    }
        
    public void decode(final InputStream in) throws IOException {
        this.header = new TagHeader();
        // The header is decoded twice. The first pass sizes the read; the second, from the
        // re-encoded buffer, leaves in1 at the start of the contents.
        this.header.decode(in);

        this.encoded = this.header.readEncoded(in);

        ByteArrayInputStream in1 = new ByteArrayInputStream(this.encoded);

        this.header.decode(in1);

        if (this.header.encoding == TagHeader.ENCODING_PRIMITIVE)
          throw new IOException("Constructed encoding expected");

        tagNumber = this.header.tagNumber;
        tagClass = this.header.tagClass;
        
        this.contentLength = this.header.length;

        int count = 0;
        elements = new Vector();

        // Components are read until their summed encoded lengths reach the declared length. A
        // component that runs past it leaves count larger and fails the check below.
        while(count < this.contentLength) {
            DerEncodable o = Asn1Helper.readComponent(in1);
            elements.addElement(o);
            count += o.encodedLength();
        }
        if (count != this.contentLength)
          throw new IOException("Incorrect constructed length");
    }

    public int encodedLength() {
        // The header is built lazily, so the length is correct after any number of add calls.
        return buildHeader().totalLength();
    }

    private TagHeader buildHeader() {
        if (header == null)
            header = new TagHeader(tagNumber, tagClass, TagHeader.ENCODING_CONSTRUCTED, contentLength);

        return header;
    }
}
