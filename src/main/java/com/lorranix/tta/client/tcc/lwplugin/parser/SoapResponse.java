package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapResponse</code> is an XML element that typically holds the
  * result of a SOAP RPC.  It provides methods to access and update the XML RPC
  * response, as well as read the SOAP data type encoded into the RPC return
  * value.
  *
  * This class translates between a <code>SoapEnvelope</code> and a
  * <code>SoapResponse</code>.
  *
  * @see SoapEnvelope
  * @see SoapValue
  * @see SoapMethodCall
  */
public class SoapResponse extends SoapElement {

    /** The XML element that contains the return value.
      *
      * @see #RESPONSE_SUFFIX
      */

    public final static String RETURN_ELEMENT = "return";

    /** The suffix appended to method names to create response names.
      */

    public final static String RESPONSE_SUFFIX = "Response";

    /**
     * Null means no return data; toElement then omits the return element.
     */
    private Node returnValue;

    /* Constructor.
      *
      * @param envelope an envelope containing the SOAP RPC response
      * @exception MissingElementException if the response does not contain a
      * return value
      */

    public SoapResponse(SoapEnvelope envelope)
	throws ParseException
    {
	super();
	Element elt = findMethodTag(envelope);
	loadFrom(elt);

	// A response envelope must carry this element, so one written from a response with a null
	// return value is rejected here.
	Node val = elt.findElement(RETURN_ELEMENT);
	if (val == null) {
	    throw new MissingElementException(RETURN_ELEMENT);
	}

	// The text is itself an XML document, because toElement sends the return value as an escaped
	// string. It is parsed here and its root kept, and parse errors propagate as ParseException.
	String content = val.getValue();
	if (content == null || content.length() == 0) {
	    // Empty or missing content becomes empty text rather than null.
	    returnValue = new RawText("", false);
	} else {
	    XmlParser valueParser = new XmlParser(content);
	    Document contentDoc = (Document) valueParser.parse();
	    returnValue = contentDoc.getRoot();
	}
    }

    /* Constructor.
      * Generate a return value element that has no return data.  This variant
      * is useful when generating the response to a void method.
      *
      * @param methodCall the method call corresponding to the response.
      */

    public SoapResponse(SoapMethodCall methodCall)
    {
	super();
	setName( methodCall.getName() + RESPONSE_SUFFIX );

	returnValue = null;
    }


    /**
      * Create a response to a method call carrying the given return value.
      */

    public SoapResponse(SoapMethodCall methodCall, Node retVal) 
    {
	super();
	setName( methodCall.getName() + RESPONSE_SUFFIX );

	returnValue = retVal;
    }


    /**
      * Create response from its name
      */

    public SoapResponse(String name) 
    {
	super();

	String finalName = name;

        // "foo" becomes "fooResponse"; a name already ending in the suffix is kept as is. The name
        // must not be null.
        if ( !(finalName.endsWith(RESPONSE_SUFFIX)) ) {
	    finalName = finalName + RESPONSE_SUFFIX;
        }

	setName( finalName );

	returnValue = null;

    }

    /* Determines if the name of this element matches a target.
      * The response suffix is taken out of both names before they are
      * compared.  This allows matches between method calls and responses.
      *
      * @param targetName the name being matched.
      */

    public final boolean
	matchesName(String targetName)
    {
	// Each name is cut at the first "Response", wherever it occurs. So "fooResponse" matches
	// "foo", and "getResponseCode" is compared as "get". Neither targetName nor this element's
	// name may be null.
	String myName = getName();
	String other = targetName;
	int suffixIndex;

	// Remove suffices from names before comparison
	suffixIndex = myName.indexOf(RESPONSE_SUFFIX);
        if (suffixIndex >= 0) {
            myName = myName.substring(0, suffixIndex);
        }

	suffixIndex = other.indexOf(RESPONSE_SUFFIX);
        if (suffixIndex >= 0) {
	    other = other.substring(0, suffixIndex);
        }

	if (other.equals(myName)) {
	    return true;
	}

	return false;
    }

    /* Gets the element's return value.
      *
      * @return the element's return value
      */

    public final Node
	getReturnValue()
    {
	return returnValue;
    }

    /* Sets the element's return value.
      *
      * @param value the element's new return value
      */

    public final void
	setReturnValue(Node value)
    {
	returnValue = value;
    }

    /* Translate this <code>SoapResponse</code> to an equivalent
      * <code>SoapEnvelope</code> object.
      *
      * @return a translation of the element to a <code>SoapEnvelope</code>
      */

    public SoapEnvelope
	toElement()
    {
	SoapEnvelope envelope = new SoapEnvelope();
	ParentElement response =
	    new ParentElement(getName(), getAttributes() );

	if (returnValue != null) {
	    // The return value is serialized with toString and sent as an escaped string, which the
	    // envelope constructor parses back.
	    SoapString retString =
		new SoapString(returnValue.toString() );
	    response.addNode( retString.toElement(RETURN_ELEMENT) );
  	}

	envelope.addBodyChild(response);
	return envelope;
    }

}
