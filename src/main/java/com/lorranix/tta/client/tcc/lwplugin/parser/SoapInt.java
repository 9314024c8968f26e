package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * <code>SoapInt</code> is a wrapper for primitive integers to work with SOAP
  * RPC.
  *
  * @see SoapScalar
  */
public class SoapInt extends SoapScalar {

    /** The type name for an integer.
      */

    public final static String XSD_INT_TYPE = "xsd:int";

    private Integer value;

    /* Constructor
      *
      * @param val the int value to wrap
      */

    public SoapInt(int val) 
    {
	this( new Integer(val) );
    }

    /* Constructor
      *
      * @param val the Integer object to wrap
      */

    public SoapInt(Integer val) 
    {
	value = val;
    }


    /**
      * Translate XML to SoapInt.
      * The string must parse as a Java integer.
      *
      * @param specimen the <code>ParentElement</code> to translate to an
      * <code>SoapInt</code>
      * @exception InvalidValueException if the element was an invalid integer
      */

    public SoapInt( ParentElement specimen ) {
	// Surrounding whitespace is ignored, and an optional leading sign is accepted.
	String intString = specimen.getValue().trim();
        try {
	    value = new Integer(intString);
	} catch (NumberFormatException e) {
	    // Non-numeric text, or text outside the int range such as "2147483648", fails here, with
	    // the element named in the message.
	    throw new InvalidValueException("Could not make XSDInt from " + specimen);
	}
    }

    /**
      * Get the type of the SoapInt object ("xsd:int").
      *
      * @return the type of the <code>SoapInt</code> object
      */

    public final String getTypeName()
    {
	return XSD_INT_TYPE;
    }

    /**
      * Get the int wrapped by this SoapInt object.  The object
      * actually holds an Integer.
      *
      * @return the wrapped Java integer as an object
      */

    public final Object getValue()
    {
	return value;
    }

    /**
      * Get the primitive int object wrapped by this SoapInt
      * object.
      *
      * @return <code>SoapInt</code>'s value, as a primitive int
      */

    public final int getIntValue()
    {
	// Throws NullPointerException if the object was built with a null Integer.
	return value.intValue();
    }

}
