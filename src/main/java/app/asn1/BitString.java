package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;

import app.TlsUtils;

/**
 * ASN.1 BIT STRING type. It allows to conveniently
 * manipulate with bit contents and construct BIT STRING object from
 * a byte array, a bit length or a BigInteger value. <code>BitString</code>
 * object is always encoded as simple (primitive) BIT STRING on its call
 * to <code>encode()</code>.
 */
public class BitString implements Asn1Value {
    
    /** BitString contents header. */
    private TagHeader header;
    
    /** Binary bit data. */
    private byte[] data;
    
    /** Actual number of unused bits in contents. */
    private int unusedBits;
    
    /**
     * <code>public BitString()</code>
     *
     * Constructs empty BitString object.
     */
    public BitString() {
        this(new byte[0], 0);
    }
    
    /**
     * <code>public BitString(byte[] data)</code>
     *
     * Constructs BitString object out of byte array. The array
     * is used directly, so DO NOT modify it while BitString
     * object engaged.
     *
     * @param raw a byte array of bit contents.
     */
    public BitString(final byte[] raw) {
        setContents(raw, 0);
    }
    
    /**
     * <code>public BitString(byte[] data, int unusedBits)</code>
     *
     * Constructs BitString object out of byte array with specified
     * number of unused bits. The array
     * is used directly, so DO NOT modify it while BitString
     * object engaged.
     *
     * @param raw an array of bytes.
     * @param unusedBits number of unused bits.
     */
    public BitString(final byte[] raw, final int unusedBits) {
        setContents(raw, unusedBits);
    }
    
    /**
     * <code>public BitString(int length)</code>
     *
     * Constructs BitString object out of required length.
     * All bits are set to zero value. One can use retrieved byte
     * contents to set one's value.
     *
     * @param bitLength bit length of derived object.
     */
    public BitString(final int bitLength) {
        // Rounds the bit count up to whole bytes; for example, 10 bits give 2 bytes with 6 unused
        // bits. Zero is handled on its own because (0 - 1) / 8 + 1 gives one byte with 8 unused
        // bits, and setContents rejects that.
        final int bytes = bitLength == 0 ? 0 : (bitLength - 1) / 8 + 1;
        setContents(new byte[bytes], 8 * bytes - bitLength);
    }
    
    /**
     * <code>public BitString(BigInteger value)</code>
     *
     * Constructs <code>BitString</code> object out of BigInteger value.
     *
     * @param value an integer value.
     */
    public BitString(final BigInteger value) {
        // Bit i of the integer becomes BIT STRING bit i, counted from the left. So the integer's
        // least significant bit ends up in the top bit of data[0]. For example, 6 (binary 110)
        // gives 3 bits, data[0] = 0x60 and 5 unused bits.
        this(value.bitLength());
        final int length = getBitLength();
        for (int i = 0; i < length; i++) {
            if (value.testBit(i))
                setBit(i);
        }
    }
    
    /**
     * <code>public BitString(InputStream)</code>
     *
     * Constructs BitString object from DER-encoded stream. If stream is
     * composite BIT STRING, all the pieces are concatenated.
     *
     * <b>Note:</b> Object holding contents of decoded(constructed)
     * BitString consume more memory than original DER-encoded object.
     *
     * @param stream an input stream with DER-encoded object.
     */
    public BitString(final InputStream stream) throws IOException {
        decode(stream);
    }
    
    /**
     * Helper method to handle constructor input parameters.
     *
     * @param contents binary bit data array.
     * @param unusedBits number of unused bits in content data.
     */
    private void setContents(final byte[] contents, final int unusedBits) {
        // An empty array always gets 0 unused bits, whatever the caller passed, so an empty BIT
        // STRING never claims padding.
        int unused = unusedBits;
        if (contents.length == 0) {
            unused = 0;
        }
        
        // Only 0 to 7 unused bits fit; more would leave the whole last byte unused.
        if (unused < 0 || unused > 7) {
            throw new IllegalArgumentException();
        }
        
        // The array is kept by reference, so setBit and clearBit change the caller's array as
        // well.
        data = contents;
        this.unusedBits = unused;
        // The length counts the leading unused-bits octet plus the data. It is fixed here; setBit
        // and clearBit never change the array length, so the header stays valid.
        header = new TagHeader(
                TagHeader.TAG_BIT_STRING,
                TagHeader.CLASS_UNIVERSAL,
                TagHeader.ENCODING_PRIMITIVE,
                contents.length + 1 // data + unused bits count octet
                );
    }

    /**
     * Retrieves BitString contents as byte array. This method should be
     * used to access object's binary bit contents.
     *
     * @return Raw byte array, holding BIT STRING data.
     */
    public byte[] getBytes() {
        return data;
    }
    
    /**
     * Retrieves bit contents as Java <code>int</code> value.
     * Only the first three bytes of the contents are taken into account.
     *
     * @return int value of bit contents, truncated if the contents
     * is longer than three bytes.
     */
    public int intValue() {
        
        // Packs up to three bytes into bits 31..8 of result, masking padding bits out of the last
        // byte. It then reads the bits back from the top, so bit i of the return value equals
        // getBit(i). For 0x60 with 5 unused bits this returns 6, the reverse of the BigInteger
        // constructor.
        if (data.length == 0)
            return 0;
        
        int the_byte;
        int count = 3;
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (i == data.length - 1) {
                // 0xFF << unusedBits keeps only the used high bits of the low byte; with 5 unused
                // bits, 0x60 & 0xE0 stays 0x60.
                the_byte = (data[i] & 0xFF) & (0xFF << unusedBits);
                result += the_byte << (8 * (count - i));
                break;
            }
            
            the_byte = data[i] & 0xFF;
            result += the_byte << (8 * (count - i));
        }
        
        int return_value = 0;
        int bitLength = getBitLength();
        for (int i = 0; i < bitLength; i++) {
            return_value += (result & 0x80000000) != 0 ? 1 << i : 0;
            result = result << 1;
        }
        
        return return_value;
    }
    
    /**
     * Retrieves the number of unused bits in bit contents.
     * This number might be any from 0 to 7.
     *
     * @return the number of unused bits in BIT STRING contents
     */
    public int getUnusedBits() {
        return unusedBits;
    }
    
    /**
     * Retrieves an actual bit length of BIT STRING contents object.
     *
     * @return the bit length of object contianing BIT STRING contents.
     */
    public int getBitLength() {
        // For example, 2 bytes with 6 unused bits give 10.
        return 8 * data.length - unusedBits;
    }
    
    /**
     * Return the boolean value of bit at <i>index<&i> position of BIT STRING
     * contents. Bits are numbered from left to right, so the bit
     * at zero position is (data[0] & 0x80).
     *
     * Note that this method can access only bits included into BIT STRING
     * contents, so the <i>index<&i> must be less than returned bit length.
     *
     * @param index an index indicating needed bit (from left to right)
     * @return true if the bit at <i>index<i> position is set, false otherwise.
     * @exception  ArithmeticException thrown if the <i>index<i> is out of
     * bit length bounds.
     */
    public boolean getBit(final int index) {
        if (index < 0 || index >= 8*data.length - unusedBits)
            throw new ArithmeticException("Bit index out of bounds");
        // Index 0 is mask 0x80 of data[0]; index 9 is mask 0x40 of data[1].
        return (data[index/8] & (1 << (7-index%8))) != 0;
    }

    /**
     * Set the bit at <i>index<&i> position of BIT STRING
     * contents.
     *
     * Note that this method can access only bits included into BIT STRING
     * contents, so the <i>index<&i> must be less than returned bit length.
     *
     * @param index an index indicating needed bit (from left to right)
     * @exception  ArithmeticException thrown if the <i>index<i> is out of
     * bit length bounds.
     */
    public void setBit(final int index) {
        if (index < 0 || index >= 8*data.length - unusedBits)
            throw new ArithmeticException("Bit index out of bounds");
        data[index/8] |= 1 << (7-index%8);
    }

    /**
     * Clear the bit at <i>index<&i> position of BIT STRING
     * contents.
     *
     * Note that this method can access only bits included into BIT STRING
     * contents, so the <i>index<&i> must be less than returned bit length.
     *
     * @param index an index indicating needed bit (from left to right)
     * @exception  ArithmeticException thrown if the <i>index<i> is out of
     * bit length bounds.
     */
    public void clearBit(final int index) {
        if (index < 0 || index >= 8*data.length - unusedBits)
            throw new ArithmeticException("Bit index out of bounds");
        data[index/8] &= ~(1 << (7-index%8));
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("BIT STRING ");
        buf.append(TlsUtils.toHexString(data));
        
        if (unusedBits != 0)
            buf.append("("+unusedBits+" unused)");
        
        return buf.toString();
    }
    
    /**
     * <code>public void decode(InputStream)</code>
     *
     * Decodes BitString object from input DER-encoded stream. If stream is of
     * composite form, all the pieces are concatenated and actual unused bits
     * count for the whole contents is set.
     *
     * @param stream an input stream with DER-encoded object.
     * @exception java.io.IOException thrown on input stream reading error
     */
    public void decode(final InputStream stream) throws IOException {

        // decode tag
        TagHeader tTag = new TagHeader(stream);
        // Class and tag are checked before anything else is read, so a mismatch leaves the stream
        // just past the header.
        if (tTag.tagClass != TagHeader.CLASS_UNIVERSAL)
            throw new IOException(
                    "Only UNIVERSAL tags are accepted in this method.");
        
        if (tTag.tagNumber != TagHeader.TAG_BIT_STRING)
            throw new IOException("Got tag " + tTag.tagNumber +
                    " instead of " + TagHeader.TAG_BIT_STRING);
        
        // A primitive body needs at least the unused-bits octet, hence the empty-body check.
        if (tTag.encoding == TagHeader.ENCODING_PRIMITIVE) {
            // decode contents
            if (tTag.length == 0)
                throw new IOException("Body is empty.");
            
            // Only the low three bits of the first octet are kept as the unused count; higher bits
            // are dropped without an error. If the body holds only that octet, setContents resets
            // the count to 0.
            final byte[] body = tTag.readContents(stream);
            
            // read unused bytes
            unusedBits = body[0] & 0x07;
            
            // contents
            final byte[] data = new byte[body.length - 1];
            System.arraycopy(body, 1, data, 0, data.length);
            
            setContents(data, unusedBits);
            
        } else {
            // decode contents as sequence of encoded strings
            int expectedUnusedBits = 0;
            
            // The header is already consumed, so it is re-encoded and put in front of the
            // remaining stream so that ConstructedSet can read a complete element. Each piece is
            // cast to BitString; a piece decoded as any other type fails the cast.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final ConstructedSet cs = new ConstructedSet(
            		new SequenceInputStream(
            				new ByteArrayInputStream(TlsUtils.toByteArray(tTag)),stream));
            
            for (int i = 0; i < cs.getElements().size(); ++i) {
                final BitString bs = (BitString) cs.getElement(i);
                
                // Only the last piece may carry unused bits. A non-zero count on an earlier piece
                // is caught when the next piece is reached, and the final count comes from the
                // last piece.
                if (expectedUnusedBits != 0)
                    throw new IOException("Illegal encoding of bit-string.");
                
                os.write(bs.getBytes());
                expectedUnusedBits = bs.getUnusedBits();
            }
            
            setContents(os.toByteArray(), expectedUnusedBits);
        }
    }
    
    /**
     * <code>public void encode(N)</code>
     *
     * Put <code>BitString</code> object content into output stream as
     * a simple PRIMITIVE BIT STRING.
     *
     * @param stream an stream to receive encoded data
     * @exception java.io.IOException thrown in case of output stream
     * exception or internal encoding error.
     */
    public void encode(final OutputStream stream) throws IOException {
        header.encode(stream);
        
        // The unused-bits count octet always comes first, even for empty contents.
        stream.write(unusedBits);
        if (unusedBits == 0) {
            stream.write(data);
        } else {
            // Padding bits are written as zero without touching the stored array; for example,
            // last byte 0xFF with 3 unused bits goes out as 0xF8. data is never empty here,
            // because empty contents always have 0 unused bits.
            stream.write(data, 0, data.length-1);
            stream.write((data[data.length-1] & (0xFF << unusedBits))
                    & 0xFF);
        }
    }

    /**
     * <code>public int encodedLength()</code>
     *
     * Retrieves encoded length of <code>BitString</code> object.
     * This method relies on internal encoded length value with opposition
     * to TlsUtils.toByteArray(DerEncodable) method, that relies on correct
     * implementation of object's encoded data.
     *
     * @return an length of object's encoded value.
     */
    public int encodedLength() {
        // Relies on the header built in setContents, so the length is not recomputed from the
        // data.
        return header.totalLength();
    }

}
