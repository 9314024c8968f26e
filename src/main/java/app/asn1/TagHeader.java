package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.DerEncodable;
import app.TlsUtils;

/**
 * ASN.1 Tag defines ASN.1 structure beginning,
 * that identifies data type and length of encoded value.
 * Use this class to read from or write to DER encoded stream
 * identifier octet sequence (tag header) and possibly its'
 * appendix - length octet sequence.
 * <p>
 *
 */
public class TagHeader implements DerEncodable {
    
    /** ASN.1 universal class tag identifier. */
    public static final int CLASS_UNIVERSAL = 0;
    /** ASN.1 application specific tag identifier. */
    public static final int CLASS_APPLICATION = 1;
    /** ASN.1 context specific tag identifier. */
    public static final int CLASS_CONTEXT = 2;
    /** ASN.1 private class tag identifier. */
    public static final int CLASS_PRIVATE = 3;
    /** Holds applicable to object tag class ID. */
    public int tagClass;
    
    // univeral tags
    public static final int TAG_END_OF_CONTENTS     = 0x0;
    public static final int TAG_BOOLEAN             = 0x01;
    public static final int TAG_INTEGER             = 0x02;
    public static final int TAG_BIT_STRING          = 0x03;
    public static final int TAG_OCTET_STRING        = 0x04;
    public static final int TAG_NULL	            = 0x05;
    public static final int TAG_OBJECT_IDENTIFIER   = 0x06;
    public static final int TAG_OBJECT_DESCRIPTOR   = 0x07;
    public static final int TAG_EXTERNAL	        = 0x08;
    public static final int TAG_REAL	            = 0x09;
    public static final int TAG_ENUMERATED	    = 0x0a;
    public static final int TAG_UTF8_STRING         = 0x0c;
    public static final int TAG_SEQUENCE            = 0x10;
    public static final int TAG_SET                 = 0x11;
    public static final int TAG_NUMERIC_STRING      = 0x12;
    public static final int TAG_PRINTABLE_STRING    = 0x13;
    public static final int TAG_T61_STRING          = 0x14;
    /**
     * T61 and Teletex share tag 0x14, just as VISIBLE and ISO646 share 0x1a below.
     */
    public static final int TAG_TELETEX_STRING      = 0x14;
    public static final int TAG_VIDEOTEX_STRING     = 0x15;
    public static final int TAG_IA5_STRING          = 0x16;
    public static final int TAG_UTC_TIME            = 0x17;
    public static final int TAG_GENERALIZED_TIME    = 0x18;
    public static final int TAG_GRAPHIC_STRING      = 0x19;
    public static final int TAG_VISIBLE_STRING      = 0x1a;
    public static final int TAG_ISO646_STRING       = 0x1a;
    public static final int TAG_GENERAL_STRING      = 0x1b;
    public static final int TAG_UNIVERSAL_STRING    = 0x1c;
    // 29                                           = 0x1d
    public static final int TAG_BMP_STRING          = 0x1e;
    
    /** Holds applicable to object tag number */
    public int tagNumber;
    
    /** Tag binary data encoding type identifier */
    public static final int ENCODING_PRIMITIVE = 0;
    public static final int ENCODING_CONSTRUCTED = 1;
    /** Indefinite encoding (as mentioned in standard, for example used
     *in CER encoding). **/
    public static final int ENCODING_INDEFINITE = 2;
    /** Inner contents encoding type. */
    public int encoding;
    
    /** Length of inner data contents */
    public int length;

    /** Size of the buffer used to read long contents piece by piece. */
    private static final int READ_CHUNK_SIZE = 8192;
    
    /**
     * Constructs empty tag object. Use for decoding only.
     */
    public TagHeader() {
    }
    
    /**
     * Constructs tag object for tag identifier
     * with indefinite length encoding.
     *
     * @param tagN tag number
     * @param clazz tag class
     */
    public TagHeader(final int tagN, final int clazz) {
        // An indefinite header carries length 0, so totalLength counts only the header bytes.
        this(tagN, clazz, ENCODING_INDEFINITE, 0);
    }

    /**
     * Constructs tag object for tag identifier
     *
     * @param tagN tag number
     * @param clazz tag class
     * @param enc encoding type
     * @param length length of inner contents
     */
    public TagHeader(final int tagN, final int clazz, final int enc, final int length) {
        tagNumber = tagN;
        tagClass = clazz;
        encoding = enc;
        this.length = length;
    }
    
    /**
     *
     * Constructs tag object for tag identifier and length.
     *
     * @param stream an input stream with encoded ASN.1 tag header.
     * @exception java.io.IOException thrown on an attempt
     * to read not encoded tag.
     */
    public TagHeader(final InputStream stream) throws IOException {
        decode(stream);
    }
    
    void encodeTag(OutputStream os) throws IOException {

        // Numbers below 31 fit in the low five bits; larger numbers write 0x1f and follow it with
        // the number in base 128. For example, context class, constructed, tag 3 gives 0x80 | 0x20
        // | 0x03 = 0xA3.
        int value = tagNumber < 0x1f ? tagNumber : 0x1f;

        value |= (tagClass << 6);
        // Both CONSTRUCTED and INDEFINITE set the 0x20 bit; only PRIMITIVE clears it.
        value |= (encoding == ENCODING_PRIMITIVE ? 0 : 0x20);

        os.write(value);

        if (tagNumber >= 0x1f) 
            Asn1Helper.writeBase128(tagNumber, os);
    }

    void encodeLength(OutputStream os) throws IOException {

        // Indefinite length is the single byte 0x80 with no length bytes after it; its contents
        // end with an END OF CONTENTS header.
        if (encoding == ENCODING_INDEFINITE)
            os.write(0x80);
        else {
            // Short form is used below 128. The long form writes 0x80 | count, then count bytes in
            // big-endian order; for example, 300 gives 82 01 2C.
            if (length < 0x80) {
                os.write(length);
            } else {
                int count;
                
                if (length >= 0x1000000)
                    count = 4;
                else if (length >= 0x10000)
                    count = 3;
                else if (length >= 0x100)
                    count = 2;
                else
                    count = 1;
                
                os.write(0x80 | count);
                
                for (count --; count >= 0; count--)
                    os.write((length >> (8 * count)) & 0xFF);
            }
        }
    } 

    public void encode(OutputStream os) throws IOException {
        encodeTag(os);
        encodeLength(os);
    }

    public void decode(InputStream in) throws IOException {
        decodeTag(in);
        decodeLength(in);
    }
    
    /**
     * Must run before decodeLength, which may overwrite encoding with ENCODING_INDEFINITE.
     */
    void decodeTag( final InputStream is) throws IOException {
        // decode tag
        int tag = TlsUtils.readUint8(is) & 0xFF;
        // tag class gives 2 high bits value
        tagClass = (tag >> 6);
        // tag encoding gives third high bit value
        encoding = ((tag & 0x20) == 0? 0 : 1);
        // tag number is low five value
        tagNumber = tag & 0x1F;
        
        if (tagNumber == 0x1f)
            tagNumber = Asn1Helper.readBase128(is);
    }

    void decodeLength(final InputStream is) throws IOException {
        // read length
        int length = TlsUtils.readUint8(is) & 0xFF;
        // else it is just a direct length
        if (length < 0x80) {
            this.length = length;
            return;
        }
        // else it is definite length encoding with
        // value specifying
        // "length of length" value in bytes
        if (length == 0x80) {
            this.encoding = ENCODING_INDEFINITE;
            this.length = 0;
            return;
        }
        
        // "length of length", digit
        length &= 0x7F;
        // check if we can handle this length
        if (length > Integer.SIZE/8)
            throw new IOException("Length is too big: takes " + length +
                    " bytes");
        
        this.length = 0;
        
        for (int i = 0; i < length; i++) {
            this.length <<= 8;
            this.length |= TlsUtils.readUint8(is) & 0xFF;
        }

        // Four bytes with the top bit set overflow into a negative int; for example, 84 80 00 00
        // 00 is rejected.
        if (this.length < 0)
            throw new IOException("Length is too big: " +
                    (this.length & 0xFFFFFFFFL));
    }

    /**
     * <code>public int encodedLength()</code>
     *
     * An encoded length of TagHeader bytes including
     * its' tag and length identifier octets.
     */
    public int encodedLength() {
        // Counts only the identifier and length octets, matching what encode writes. An indefinite
        // header has length 0 and so counts one length byte, which is the 0x80.
        return tagHeaderLength() + lengthFieldLength();
    }

    int tagHeaderLength() {
        return 1 + (tagNumber < 0x1f ? 0 : Asn1Helper.base128Length(tagNumber));
    }

    int lengthFieldLength() {
        return 1 + (length < 0x80 ? 0 : Asn1Helper.byteCount(length));
    }

    /**
     * <code>int totalLength()</code>
     *
     * An encoded length of inner contents including
     * the tag and length identifier octets.
     */
    public int totalLength() {
        // For indefinite length this excludes the contents and the END OF CONTENTS header.
        return encodedLength() + length;
    }

    // --------------- misc, tag info part --------------------------

    public String toString() {
        String[] classes = { "universal","application","context-specific",
                "private"};
        String[] tags = { "END OF CONTENTS", "BOOLEAN",
                "INTEGER", "BIT STRING", "OCTET STRING", "NULL",
                "OBJECT IDENTIFIER", "ObjectDescriptor", "EXTERNAL", "REAL", "ENUMERATED",
                "11", "12", "13", "14", "15",                "SEQUENCE", "SET", "NumericString",
                "PrintableString", "T61String", "VideotexString", "IA5String", "UTCTime",
                "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString",
                "UniversalString", "29", "BMPString"};
        String[] enc = { "primitive", "constructed", "constructed"};
        
        // Universal tag numbers past the table print as plain numbers. enc has three entries, so
        // INDEFINITE prints as "constructed".
        return classes[tagClass] + " " + (tagClass == CLASS_UNIVERSAL
                && tagNumber < tags.length ?
                    tags[tagNumber] : Integer.toString(tagNumber)) + " "
                    + enc[encoding] + " length=" +
                    (encoding == ENCODING_INDEFINITE ? "unknown" :
                    Integer.toString(length));
    }
    
    // ---------------- content processing routines -----------------------
    //
    
    /**
     * Skips contents data
     */
    public void skipContents(final InputStream in) throws IOException {
        // Definite contents are skipped byte by byte. Indefinite contents are skipped one nested
        // element at a time, recursively, until END OF CONTENTS (universal tag 0, length 0).
        if (encoding != ENCODING_INDEFINITE)
            for (int i = 0; i < length; i++)
                TlsUtils.readUint8(in);
        else while (true) {
            TagHeader hd = new TagHeader();
            
            hd.decode(in);            
            
            if (hd.tagClass == CLASS_UNIVERSAL &&
                    hd.tagNumber == TAG_END_OF_CONTENTS && hd.length == 0) break;
            hd.skipContents(in);
        }
    }
    
    /**
     * Receives contents data as a byte array
     */
    public byte[] readContents(final InputStream in) throws IOException {
        if (encoding != ENCODING_INDEFINITE) {
        	if (length < 0)
        		throw new IOException("Invalid length: " + length);

        	// Small contents are read into one array of exactly the declared size. Larger ones are
        	// read in READ_CHUNK_SIZE pieces, so a large declared length allocates memory only as
        	// the bytes actually arrive.
        	if (length <= READ_CHUNK_SIZE) {
        		byte[] result = new byte[length];
        		TlsUtils.readFully(result, in);

        		return result;
        	}

        	final ByteArrayOutputStream os = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        	final byte[] buf = new byte[READ_CHUNK_SIZE];
        	int remaining = length;
        	while (remaining > 0) {
        		final int n = in.read(buf, 0, Math.min(buf.length, remaining));
        		// A stream that ends before length bytes have been read throws instead of
        		// returning short contents.
        		if (n < 0)
        			throw new EOFException("Unexpected end of stream");
        		os.write(buf, 0, n);
        		remaining -= n;
        	}

        	return os.toByteArray();
        }
        
        else {
            // Each nested header is re-encoded into the result, including the closing END OF
            // CONTENTS header, which is written before the loop breaks. The returned bytes
            // therefore end with that header.
            ByteArrayOutputStream os = (new ByteArrayOutputStream());
            
            while (true) {
                final TagHeader hd = new TagHeader();
                
                hd.decode(in);
                hd.encode(os);
                
                if (hd.tagClass == CLASS_UNIVERSAL &&
                        hd.tagNumber == TAG_END_OF_CONTENTS && hd.length == 0) break;

                os.write(hd.readContents(in));
            }
            
            return os.toByteArray();
        }
    }
    
    /**
     * Receives contents data as an input stream
     */
    public InputStream getContentStream(InputStream in) throws IOException {
       // The whole contents are read into memory before the stream is returned.
       return new ByteArrayInputStream(readContents(in));
    }
    
    /**
     * Returns this header followed by its contents. For indefinite length that is 0x80, the nested
     * elements and the END OF CONTENTS header.
     */
    public byte[] readEncoded(final InputStream in) throws IOException {
      final byte[] data = readContents(in);
      final ByteArrayOutputStream os = (new ByteArrayOutputStream());
      
      encode(os);
      os.write(data);

      return os.toByteArray();
    }
}
