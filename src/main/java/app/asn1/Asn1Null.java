/*
 * Models the ASN.1 NULL value, which carries no content octets: encode writes only a universal
 * primitive header with length zero, and decode reads one header and rejects any class other than
 * universal or any tag other than NULL.
 */
package app.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Asn1Null implements Asn1Value {
	private TagHeader header;
	
	public Asn1Null() {
		header = new TagHeader(TagHeader.TAG_NULL, TagHeader.CLASS_UNIVERSAL, TagHeader.ENCODING_PRIMITIVE, 0);
	}
	
	public Asn1Null(InputStream stream) throws IOException {
		this.decode(stream);
	}

	public void encode(OutputStream stream) throws IOException {
		header.encode(stream);
	}

	public void decode(InputStream stream) throws IOException {
		header = new TagHeader();
		header.decode(stream);
        
        if (header.tagClass != TagHeader.CLASS_UNIVERSAL)
            throw new IOException("Only UNIVERSAL tags are supported in this method");
        
        if (header.tagNumber != TagHeader.TAG_NULL)
            throw new IOException("Got tag " + header.tagNumber +
                    " instead of NULL");
	}
	
    /**
     * For a built instance this equals the header size alone, since its length is zero.
     */
    public int encodedLength() {
        return header.totalLength();
    }
}
