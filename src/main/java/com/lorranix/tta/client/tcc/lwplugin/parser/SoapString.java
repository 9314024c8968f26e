package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapString</code> is a wrapper for primitive <code>Strings</code> to
  * work with SOAP RPC.
  */
public class SoapString extends SoapScalar {

    /**
      * XML name of the XSD string type.
      */

    public final static String XSD_STRING_TYPE = "xsd:string";

    private String value;

    /**
      * Constructor.
      * @param value the String value to wrap
      */

    public SoapString(String value) 
    {
	this.value = value;
    }

    /**
      * Constructor.
      * @param xml an XML element to translate into a <code>SoapString</code>
      */

    public SoapString(ParentElement xml)
    {
	// The text is kept untrimmed, so surrounding whitespace survives.
	this(xml.getValue() );
    }

    /**
      * Gets the type of this <code>SoapString</code> object ("xsd:string").
      *
      * @return the <code>SoapString's</code> type as a <code>String</code>
      */

    public final String getTypeName()
    {
	return XSD_STRING_TYPE;
    }

    /**
      * Gets the <code>String</code> buffer wrapped by the
      * <code>SoapString</code> object.
      *
      * @return the wrapped <code>String</code> as an object
      */

    public final Object getValue()
    {
	return value;
    }

    /** 
      * Translates this <code>SoapString</code> to an equivalent
      * XML element holding the escaped string.
      *
      * @param elementName the generated XML element's name
      * @return an XML translation of this object, with
      * the String datatype as the value of its type attribute
      */

    public ParentElement
	toElement(String elementName)
    {
	ParentElement xml = new ParentElement(elementName);
	xml.putAttribute(SoapValue.XSI_TYPE_ATTR, getTypeName() );
	// Escapes the text, unlike SoapScalar, so markup characters in the string stay text.
	// SoapResponse relies on this to carry a serialized node.
	xml.addNode(new RawText(Node.escape(value), false) );
	return xml;
    }

}
