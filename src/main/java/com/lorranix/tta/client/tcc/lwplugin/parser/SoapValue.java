package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapValue</code> is the abstract parent class for all SOAP value
  * representations.
  */
public abstract class SoapValue {

    /** The XML namespace declaration for extended data types.
      */

    public final static String NS_XSI_DECL = "xmlns:xsi";

    /** The namespace value for extended data types.
      */

    public final static String XSI_NAMESPACE =
	"http://www.w3.org/1999/XMLSchema-instance";

    /** The namespace declaration for SOAP data types.
      */

    public final static String NS_XSD_DECL = "xmlns:xsd";

    /** The namespace value for SOAP data types.
      */

    public final static String XSD_NAMESPACE =
	"http://www.w3.org/1999/XMLSchema";
    
    /** The type attribute.
      */

    public final static String XSI_TYPE_ATTR = "xsi:type";

    /* Return the type of the <code>SoapValue</code> object.
      *
      * @return the type name of the <code>SoapValue</code> object
      */

    public abstract String
	getTypeName();

    /* Gets the value wrapped by the <code>SoapValue</code> object.  The
      * wrapped value may be a collection of <code>SoapValue</code> objects,
      * in the case of an array.
      *
      * @return the value wrapped by the <code>SoapValue</code> object
      */

    public abstract Object
	getValue();

    /* Translate the value to an XML element that can be added to a SOAP
      * envelope.
      *
      * @param elementName the added XML element's name
      * @return the translated XML element
      */

    public abstract ParentElement
	toElement(String elementName);

    /* Generate an <code>SoapValue</code> object from an XML element and its
      * declared type.
      *
      * @param xml the XML element to translate to a <code>SoapValue</code>
      * @param type the predeclared, expected type name
      * @return the translated XML element
      * @exception UnknownTypeException if the type name does not correspond to
      * a class in the protocol
      * @exception InvalidValueException if the XML element's contents do not
      * match those expected of the template
      */

    public final static SoapValue
	createFromType(ParentElement xml, String type)
	    throws InvalidValueException, UnknownTypeException
    {
	// Type names are compared literally, prefix included: "xsd:int" matches, but another prefix
	// for the same namespace does not. type must not be null.
	if (type.equals(SoapString.XSD_STRING_TYPE)) {
	    return new SoapString(xml);

	} else if (type.equals(SoapInt.XSD_INT_TYPE)) {
	    return new SoapInt(xml);

	} else if (type.equals(SoapBoolean.XSD_BOOLEAN_TYPE)) {
	    return new SoapBoolean(xml);
	    
	} else if (type.equals(SoapShort.XSD_SHORT_TYPE)) {
	    return new SoapShort(xml);

	} else if (type.equals(SoapArray.ARRAY_TYPE)) {
	    // Arrays are recognized by the ns2:Array type, not by the arrayType attribute.
	    return new SoapArray(xml);

	} else {
	    // Unchecked, like the other encoding exceptions thrown here.
	    throw new UnknownTypeException(type);
	}
    }

    /* Generate an <code>SoapValue</code> object from an XML element.
      * The <code>SoapValue</code> object gives the XML element's datatype
      * via attributes.
      *
      * @param xml the XML element to translate to <code>SoapValue</code>
      * @return the translated XML element
      * @exception MissingAttributeException if the type name is missing
      * @exception UnknownTypeException if the type name does not correspond
      * to a class in the protocol
      * @exception InvalidValueException if the XML element's contents do not
      * match those expected of the template
      */

    public final static SoapValue
	fromElement(ParentElement xml)
	    throws InvalidValueException, UnknownTypeException
    {
	// The xsi:type attribute selects the subclass. When it is absent, MissingAttributeException is
	// thrown before createFromType can see a null type.
	String type = xml.getAttribute(XSI_TYPE_ATTR);
	if (type == null) {
	    throw new MissingAttributeException(XSI_TYPE_ATTR);
	}

	return createFromType(xml, type);
    }

}
