package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is the parent of tags in an XML document.
 * This class is used by parsing to define a simple Node or Element, that has a
 * name and a set of optional attributes.
 * Subclasses include EmptyElement and ParentElement.
 * The class is abstract to allow the parser to distinguish between general 
 * Element Nodes and those that have Elements as their children.
 */
public abstract class Element extends Node implements Headers 
{
	/** The start of an XML tag : markup: &lt; */
	public static final String TAG_START = "<";
	/**
	 * The name of the element
	 */
	private String name;
	/**
	 * The hashtable with the attributes of the Element
	 */
	private Hashtable attributes;

	/**
	 * Constructs an Element with the supplied name, and no attributes
	 * @param name the name of the Node
	 */
	public Element(String name) 
	{
		// The name is not passed through checkName; it is written exactly as given.
		this.name = name;
		this.attributes = new Hashtable();
	}
	
	/**
	 * Constructs an Element with the supplied name, and adds the attribute 
	 * given.
	 * @param name the name of the Node
	 * @param attName the name of the attribute
	 * @param attValue the attribute value 
	 */
	public Element(String name, String attName, String attValue) 
	{
		this(name);
		// Nulls are rejected up front with a clear message. checkValue would otherwise fail on a
		// null value with a bare NullPointerException.
		if(attName == null) 
		{
			throw new NullPointerException("Can't have a null attribute name");
		}
		if (attValue == null) 
		{
			throw new NullPointerException("Can't have a null attribute value");
		}
		putAttribute(attName, attValue);
	}
	
	
	/**
	 * Constructs an Element with the supplied name and attributes
	 * @param name the name of this Element
	 * @param attrs the attributes of this Element, or null for none
	 */
	public Element(String name, Hashtable attrs)
	{
		this.name = name;
		// The supplied Hashtable is used directly, so later changes to it show in this Element's
		// attributes.
		this.attributes = (attrs == null) ? new Hashtable() : attrs;
	}
	
	/**
	 * This method returns the name of this node, the String by which its
	 * parent Node knows it.
	 * @return the name of the node
	 */
	public final String getName() 
	{
		return name;
	}
	
	/**
	 * writes this Element to sb, enclosing each markup term in 
	 * the Strings start and end if the mode is MODE_MARKUP. If the mode is 
	 * MODE_SOURCE then the markup is escaped using its XML escape codes.
	 * @param sb the StringBuffer to write the markup to
	 * @param mode the mode to write in, MODE_SOURCE or MODE_MARKUP
	 * @param start the start String for this Node
	 * @param end the end String for this Node 
	 */
	protected void writeEnclosed(StringBuffer sb, int mode, String start, 
			String end) 
	{
		// MODE_VALUE matches no case, so tags and attributes never appear in getValue.
		switch (mode) 
		{
		case MODE_SOURCE:
			// markup go through the escape code call first for the tag start
			escapeTextTo(start, sb);
			// The name is appended unescaped; only the start and end strings are escaped.
			sb.append(getName());
			// Attributes come out in Hashtable key order, which need not match the order they were
			// added.
			writeAttributes(sb, mode);
			escapeTextTo(end, sb);
			break;
		case MODE_MARKUP:
			sb.append(start).append(getName());
			writeAttributes(sb, mode);
			sb.append(end);
			break;
		}	
	}
	
	/**
	 * writes this Element to sb. This is for writing the end tag and comment
	 * markers that don't have any attribute markup in them
	 * @param sb the StringBuffer to write the markup to
	 * @param mode the mode to write in MODE_SOURCE or MODE_MARKUP
	 * @param start the start String for this Node
	 * @param end the end String for this Node 
	 */
	protected void writeBare(StringBuffer sb, int mode, String start, 
			String end) 
	{
		switch (mode) 
		{
		case MODE_SOURCE:
			escapeTextTo(start, sb);
			sb.append(getName());
			escapeTextTo(end, sb);
			break;
		case MODE_MARKUP:
			sb.append(start).append(getName()).append(end);
			break;
		}	
	}
	
	/**
	 * This method returns an <code>Enumeration</code> containing the names 
	 * of all of the attributes that this Element has. If there are no
	 * attributes, then it returns an empty enumeration.
	 * @return the enumeration of attributes for this Element
	 */
	public final Enumeration getAttributeNames() 
	{
		return attributes.keys();
	}
	
	/**
	 * gets the value of a named attribute,
	 * this is null if the attribute is not set.
	 * @param name the attribute to fetch the value of
	 * @return the value of the attribute or null if not set.
	 */
	public final String getAttribute(String name) 
	{
		return (String)attributes.get(name);
	}
	
	/* (non-Javadoc)
	 * @see Headers#putAttribute(String, String)
	 */
	public String putAttribute(String name, String value) 
	throws SoapProtocolException, SoapStateException 
	{
		checkName(name);
		checkValue(value);
		return (String)attributes.put(name, value);
	}
}
