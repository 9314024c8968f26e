/*
 * Models an ASN.1 SET whose components keep insertion order and follow a header whose length is
 * the sum of their encoded lengths. A set is built either with addComponent or by decode. encode
 * caches its output in encoded until the next addComponent.
 */
package app.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Asn1Set implements Asn1Value
{
	private Vector elements;
	private TagHeader header;
	private byte[] encoded;
	private int length;
	
	public Asn1Set()
	{
		elements = new Vector();
		length = 0;
		header = Asn1Helper.setHeader(length);
	}
	
	public Asn1Set( InputStream in ) throws IOException
	{
		decode(in);
	}

	public Vector getElements()
	{
		return elements;
	}
	
	public Asn1Value getElement( int index )
	{
		return (Asn1Value)elements.elementAt(index);
	}

	public Asn1Set addComponent( Asn1Value component )
	{
		// Keeps length and header in step with the elements and drops the cached encoding. Adding
		// through the Vector returned by getElements skips all of this.
		elements.addElement(component);
		length += component.encodedLength();
		header = Asn1Helper.setHeader(length);
		encoded = null;
		return this;
	}
	
	public void encode( OutputStream out ) throws IOException
	{
		if ( encoded != null )
		{
			out.write(encoded);
			return;
		}
		
		ByteArrayOutputStream interim = new ByteArrayOutputStream();
		header.encode(interim);
		for (Enumeration e = elements.elements() ; e.hasMoreElements() ; )
		{
			((Asn1Value)e.nextElement()).encode(interim);
		}
		encoded = interim.toByteArray();
		out.write(encoded);
	}
	
	public void decode( InputStream in ) throws IOException
	{
		header = new TagHeader();
		header.decode(in);
		encoded = header.readEncoded(in);
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		// Decoding the header again from bin moves bin past it to the components. encoded keeps
		// these bytes, so encode writes them back unchanged.
		header.decode(bin);
		
		// tag class 0 is UNIVERSAL
		if ( header.tagClass != 0 )
		{
			throw new IOException("Only UNIVERSAL tags are supported in this method");
		}
		// encoding 1 is CONSTRUCTED_DEFINITE
		if ( header.encoding != 1 )
		{
			throw new IOException("Got method " + header.encoding + " instead of CONSTRUCTED_DEFINITE");
		}
		if ( header.tagNumber != 17 )
		{
			throw new IOException("Got tag " + header.tagNumber + " instead of set");
		}

		length = header.length;
		int f = 0;
		elements = new Vector();
		// Reads components until their sizes reach the declared length. A component that runs past
		// it makes the sum overshoot and raises IOException.
		while( f < length )
		{
			Asn1Value component = Asn1Helper.readComponent(bin);
			elements.addElement(component);
			f += component.encodedLength();
		}
		if ( f != length )
		{
			throw new IOException("Incorrect set length");
		}
	}
	
	public int encodedLength()
	{
		return header.totalLength();
	}
}
