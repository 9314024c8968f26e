package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/** <code>SoapMethodCall</code> is an XML element comprised of typed
  * parameters encoded in a SOAP envelope.  It provides various methods to set,
  * update and read parameters.  It translates a SOAP XML into a
  * <code>SoapMethodCall</code> and translates the other way as well.
  * <code>SoapMethodCall</code> objects represent rich RPC method data and
  * are accompanied by <code>SoapResponse</code> objects, which represent rich
  * RPC return values.
  *
  * @see SoapResponse
  */
public class SoapMethodCall extends SoapElement {

    /**
     * Kept in insertion order, so toElement and toString emit parameters in the order they were
     * put. Null names or values are rejected.
     */
    private OrderedHashtable parameters;

    /* Constructor.
      */

    public SoapMethodCall(SoapEnvelope envelope)
    {
	super();
	parameters = new OrderedHashtable();
        // Throws MissingElementException when the body holds no element.
        Element elt = findMethodTag(envelope);
	loadFrom(elt);

	// A method tag that cannot hold children yields a call with a name and attributes but no
	// parameters.
	if (!(elt instanceof NodeContainer)) {
	    return;
	}

	NodeContainer container = (NodeContainer) elt;

	Enumeration nodes = container.getNodes();
	while (nodes.hasMoreElements()) {
	    Node node = (Node) nodes.nextElement();
	    // Only child elements become parameters; text between them is skipped.
	    if (!(node instanceof ParentElement)) {
		continue;
	    }

	    ParentElement pelt = (ParentElement) node;
	    String name = pelt.getName();
	    // Each child needs an xsi:type attribute, or MissingAttributeException is thrown. A
	    // repeated name replaces the earlier value but keeps the first position.
	    putParameter(name, SoapValue.fromElement(pelt));
	}
    }

    /* Constructor.
      * @param methodName the method's name
      */

    public SoapMethodCall(String methodName)
    {
	super(methodName);
	parameters = new OrderedHashtable();
	// Only calls built by name get this attribute; calls read from an envelope keep the attributes
	// loaded from the method tag.
	putAttribute("SOAP-ENV:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
    }

    /* Associates the SOAP value with the specified parameter name.  If the
      * parameter already exists, it replaces the older SOAP value.
      *
      * @param name the paramater's name
      * @param value the new value to associate with the parameter
      * @returns the associated parameter's old value
      */

    public final SoapValue
	putParameter(String name, SoapValue value)
    {
	return (SoapValue) parameters.put(name, value);
    }

    /* Associates a string value with the specified parameter name.  A
      * <code>SoapString</code> object wraps the string.  If the parameter
      * already exists, replaces the older value.
      *
      * @param name the parameter's name
      * @param value the new value to associate with the parameter
      * @returns the associated parameter's old value
      */

    public final SoapValue
	putString(String name, String value)
    {
	return putParameter(name, new SoapString(value) );
    }

    /* Associates an integer value with the specified parameter name.  A
      * <code>SoapInt</code> object wraps the integer value.  If the parameter
      * already exists, replaces the older value.
      *
      * @param name the parameter's name
      * @param value the new value to associate with the parameter
      * @returns the associated parameter's old value
      */

    public final SoapValue
	putInt(String name, int value)
    {
	return putParameter(name, new SoapInt(value) );
    }

    /* Associates a boolean value with the specified parameter name.  A
      * <code>SoapBoolean</code> object wraps the boolean value.  If the
      * parameter already exists, replaces the older value.
      *
      * @param name the parameter's name
      * @param value the new value to associate with the parameter
      * @returns the associated parameter's old value
      */

    public final SoapValue
	putBoolean(String name, boolean value)
    {
	return putParameter(name, new SoapBoolean(value) );
    }

    /* Gets the parameter associated with a specified parameter name.
      *
      * @param name the parameter's name
      * @return the parameter's associated value
      */

    public final SoapValue
	getParameter(String name)
    {
	return (SoapValue) parameters.get(name);
    }

    /* Gets the names of all parameters associated with the
      * element.
      *
      * @return an <code>Enumeration</code> of names of all parameters with the
      * element.
      */

    public final Enumeration
	getParameterNames()
    {
	return parameters.keys();
    }

    /* Gets a generic string parameter
      * @exception NoSuchParameterException if the parameter does not exist
      */

    public final String
	getString(String name)
    {
        String value = null;
	try {
	    // getParameter returns null for an absent name, and the resulting NullPointerException
	    // becomes NoSuchParameterException. A parameter of another type raises ClassCastException
	    // instead.
	    value = (String) getParameter(name).getValue();
	} catch (NullPointerException e) {
	    throw new NoSuchParameterException(name);
	}

	return value;
    }

    /* Gets an integer parameter
      * @exception NoSuchParameterException if the parameter does not exist
      */

    public final int
	getInt(String name)
    {
        int value = 0;
	try {
	    // As in getString: an absent name gives NoSuchParameterException, and a value that is not
	    // a SoapInt gives ClassCastException.
	    value = ((SoapInt) getParameter(name)).getIntValue();
	} catch (NullPointerException e) {
	    throw new NoSuchParameterException(name);
	}
        
	return value;
    }

    /* Gets a boolean parameter
      * @exception NoSuchParameterException if the parameter does not exist
      */

    public final boolean
	getBoolean(String name)
    {
        boolean bool = false;
	try {
	    // Same rule as getInt, for SoapBoolean values.
	    bool = ((SoapBoolean) getParameter(name)).getBooleanValue();
	} catch (NullPointerException e) {
	    throw new NoSuchParameterException(name);
	}
        
        return bool;
    }

    /* Return <code>true</code> if the element has the specified
      * parameter
      *
      * @param name the parameter name to test
      * @return <code>true</code> if the parameter exists in the element,
      * <code>false</code> otherwise
      */

    public boolean
	hasParameter(String name)
    {
	if ( getParameter(name) == null ) {
	    return false;
	} else {
	    return true;
	}
    }

    /* Translate this <code>SoapMethodCall</code> to an equivalent
      * <code>SoapEnvelope</code> object.
      *
      * @return a translation of the element to a <code>SoapEnvelope</code>
      */

    public SoapEnvelope
	toElement()
    {
	SoapEnvelope envelope = new SoapEnvelope();
	ParentElement method =
	    new ParentElement(getName(), getAttributes() );

	Enumeration names = parameters.keys();
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();
	    // Each parameter becomes a child element named after it, in insertion order.
	    method.addNode( getParameter(name).toElement(name) );
	}

	envelope.addBodyChild(method);
	return envelope;
    }

    /* Gets a readable representation of the element.
      *
      * @return a string describing the <code>SoapMethodCall</code> object.
      */

    public String
	toString()
    {
	// Produces for example "add(a=1, b=2)", or "add()" when there are no parameters.
	StringBuffer out = new StringBuffer( getName() );
	Enumeration names = parameters.keys();

	out.append("(");
	while (names.hasMoreElements()) {
	    String name = (String) names.nextElement();

	    out.append(name).append("=");
	    Object value = getParameter(name).getValue();
	    out.append(value);
	    if (names.hasMoreElements()) {
		out.append(", ");
	    }
        }
	out.append(")");

	return out.toString();
    }

}
