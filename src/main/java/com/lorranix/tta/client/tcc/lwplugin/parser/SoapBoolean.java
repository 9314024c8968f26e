package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapBoolean</code> is a wrapper for primitive Booleans to work with
  * SOAP RPC.
  */
public class SoapBoolean extends SoapScalar {

    /**
      * XML name of the XSD boolean type
      */

    public final static String XSD_BOOLEAN_TYPE = "xsd:boolean";

    private Boolean value;

    /* Constructor.
      *
      * @param value the boolean value value to wrap
      */

    public SoapBoolean(boolean value)
    {
	// Uses the shared constants, so no new Boolean is allocated.
	this( (value == true ? Boolean.TRUE : Boolean.FALSE) );
    }

    /* Constructor.
      *
      * @param value the <code>Boolean</code> value to wrap
      */

    public SoapBoolean(Boolean value)
    {
	this.value = value;
    }

    /**
      * Translates the XML element to an equivalent <code>SoapBoolean</code>.
      *
      * @param the <code>ParentElement</code> to translate to a
      * <code>SoapBoolean</code>
      */

    public SoapBoolean(ParentElement xml)
    {
	// Boolean.valueOf is true only for "true" in any letter case. "1", "yes" or malformed text
	// give false and never raise an exception. Trimming lets padded text like " true " count.
	value = Boolean.valueOf( xml.getValue().trim() );
    }

    /* Gets the type of the <code>SoapBoolean</code> object ("xsd:boolean").
      *
      * @return the type of the <code>SoapBoolean</code> object
      */

    public final String
	getTypeName()
    {
	return XSD_BOOLEAN_TYPE;
    }

    /* Gets the boolean wrapped by this <code>SoapBoolean</code> object.  The
      * object actually holds a <code>Boolean</code>.
      *
      * @return the wrapped Java Boolean as an object
      */

    public final Object
	getValue()
    {
	return value;
    }

    /* Gets the primitive boolean object wrapped by this <code>SoapBoolean</code>
      * object.
      *
      * @return <code>SoapBoolean's</code> value, as a primitive Boolean
      */

    public final boolean
	getBooleanValue()
    {
	return value.booleanValue();
    }

}
