package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.Hashtable;

/** <code>SoapElement</code> is the abstract parent class of SOAP method and
  * response elements.  It provides methods to get and set attributes of these
  * elements.
  *
  * It also provides methods to translate between <code>SoapEnvelope</code>
  * objects and <code>SoapMethodCall</code> and <code>SoapResponse</code>
  * objects.
  *
  * @see SoapMethodCall
  * @see SoapResponse
  */
public abstract class SoapElement {

    /**
     * Set by the name constructor or by loadFrom; it stays null after the default constructor
     * alone, and matchesName allows for that.
     */
    private String name;
    private Hashtable attributes;

    /* Returns the first element among the body children of an envelope.
      *
      * @throw MissingElementException if no element was found
      */

    protected static Element
	findMethodTag(SoapEnvelope envelope)
    {
	// Non-element body children such as text are skipped, and only the first element counts.
	Enumeration nodes = envelope.getBodyChildren();

	while (nodes.hasMoreElements()) {
	    Object node = nodes.nextElement();
	    if (node instanceof Element) {
		return (Element) node;
	    }
	}

	// Unchecked, so an envelope whose body holds no element fails here without callers declaring
	// it.
	throw new MissingElementException("No method tag found");
    }

    /* Default constructor.
      */

    protected SoapElement()
    {
	super();
	attributes = new Hashtable();
    }

    /* Constructor.
      * @param name the element's name
      */

    protected SoapElement(String name)
    {
	this();
	this.name = name;
    }

    /* Gets the name of the element.
      *
      * @return the element's name
      */

    public final String
	getName()
    {
	return name;
    }

    /* Gets the attributes of the element.
      *
      * @return the element's attributes, as a Hashtable
      */

    public final Hashtable
	getAttributes()
    {
	// Returns the live table, so changes made through it change this element.
	return attributes;
    }

    /* Sets the name of the element.
      * @param name the element's new name
      */

    public final void
	setName(String name)
    {
	this.name = name;
    }

    /* Loads a <code>SoapElement's</code> name and attributes from an XML
      * element.
      *
      * @param element the XML element to load the name and attributes from
      */

    protected final void 
        loadFrom(Element element)
    {
	name = element.getName();

	// store the attributes

	Enumeration nodes = element.getAttributeNames();
	// Each attribute of the XML element is copied, overwriting one of the same name.
	// Hashtable rejects null, so a null attribute value throws NullPointerException.
	while (nodes.hasMoreElements()) {
	    String name = (String) nodes.nextElement();
	    putAttribute(name, element.getAttribute(name));
	}
    }

    /* Associates the specified value with the specified attribute name.  If
      * the attribute already exists, it replaces the older value.
      *
      * @param name the attribute's name
      * @param value the new value to associate with the attribute
      * @return the element's old attribute value
      */

    public final String
	putAttribute(String name, String value)
    {
	return (String) attributes.put(name, value);
    }

    /* Determines if the name of this element literally matches a target.
      *
      * @param target the name being matched.
      */

    public boolean
	matchesName(String target)
    {
	// Comparison is exact and case-sensitive; a null on either side never matches.
	if (target == null || name == null) {
	    return false;
	}

	if (target.equals(name)) {
	    // it's a literal match
	    return true;
	}
	
	return false;
    }

    /* Translates this <code>SoapElement</code> to a new
      * <code>SoapEnvelope</code>.
      *
      * @return this element literally translated to a <code>SoapEnvelope</code>
      */

    public abstract SoapEnvelope
	toElement();

}
