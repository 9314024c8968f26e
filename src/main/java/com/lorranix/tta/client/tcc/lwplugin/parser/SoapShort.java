package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * <code>SoapShort</code> is a wrapper for primitive short integers to work with
  * SOAP RPC.
  *
  * @see SoapScalar
  */
public class SoapShort extends SoapScalar {

    /** The type name for a short integer.
      */

    public final static String XSD_SHORT_TYPE = "xsd:short";

    private Short value;

    /* Constructor
      *
      * @param val the short value to wrap
      */

    public SoapShort(short val) 
    {
	// The value is boxed for storage; getValue returns the Short.
	this( new Short(val) );
    }

    /* Constructor
      *
      * @param val the Short object to wrap
      */

    public SoapShort(Short val) 
    {
	value = val;
    }


    /**
      * Translate XML to SoapShort.
      * The string must parse as a Java short integer.
      *
      * @param specimen the <code>ParentElement</code> to translate to an
      * <code>SoapShort</code>
      * @exception InvalidValueException if the element was an invalid short
      * integer.
      */

    public SoapShort( ParentElement specimen ) {
	// Whitespace is trimmed, and the accepted range is -32768 to 32767.
	String intString = specimen.getValue().trim();
        try {
	    value = new Short(intString);
	} catch (NumberFormatException e) {
	    // Text such as "40000" or non-numeric text ends here, with the element named in the
	    // message.
	    throw new InvalidValueException("Could not make XSDShort from " + specimen);
	}
    }

    /**
      * Get the type of the SoapShort object ("xsd:short").
      *
      * @return the type of the <code>SoapShort</code> object
      */

    public final String getTypeName()
    {
	return XSD_SHORT_TYPE;
    }

    /**
      * Get the short wrapped by this SoapShort object.  The object
      * actually holds an Short.
      *
      * @return the wrapped Java short as an object
      */

    public final Object getValue()
    {
	return value;
    }

    /**
      * Get the primitive short int object wrapped by this SoapShort
      * object.
      *
      * @return <code>SoapShort</code>'s value, as a primitive short
      */

    public final short getShortValue()
    {
	return value.shortValue();
    }

}
