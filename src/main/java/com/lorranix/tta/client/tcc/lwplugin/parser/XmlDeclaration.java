package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * This class represents an XML 1.0 declaration for use with the parser. It
 * writes the version, encoding and standalone attributes of the
 * declaration.
 * The declaration is an optional Node in the Document, but it is the simplest
 * Node, consisting of a single tag.
 * @see Document
 */

public class XmlDeclaration extends Node implements Headers
{
	/**
	 * The start of the XmlDeclaration, markup: &lt;?xml
	 */
	public static final String XML_DECL_START = "<?xml";
	/**
	 * The end of the XmlDeclaration, markup: ?&gt;
	 */
	public static final String DECL_END = "?>";
	/**
	 * The name of the version attribute
	 */
	public static final String VERSION_ATTR = "version";
	/**
	 * The name of the encoding attribute
	 */
	public static final String ENCODING_ATTR = "encoding";
	/**
	 * The name of the standalone attribute
	 */
	public static final String STANDALONE_ATTR = "standalone";
	
	/**
	 * The hashtable with the attributes of the XML declaration
	 */
	private OrderedHashtable attributes;

	/**
	 * Constructs a new XmlDeclaration with the default attributes
	 */
	public XmlDeclaration()
	{
		// A null table selects the defaults: version 1.0 only, with no encoding.
		this(null);
	}
		
	/**
	 * Constructs this Declaration and initialises it with the supplied
	 * attributes and values in a Hashtable.
	 */
	public XmlDeclaration(OrderedHashtable attrs) {
		if (attrs == null) {
			initDefaults();
		}
		else
		{
			// The supplied table is kept as given and not passed through putAttribute, so its
			// names and values are never checked.
			this.attributes = attrs;
		}
	}
	
	/**
	 * initialises the default value of this XmlDeclaration to <code>
	 * &lt;?xml version="1.0"?&gt;</code>
	 */
	private void initDefaults() {
		attributes = new OrderedHashtable();
		// putAttribute stores the pair after checkName and checkValue.
		putAttribute(VERSION_ATTR, "1.0");
	}

	/**
	 * sets the encoding attribute of the declaration. The encoding parameter
	 * can be any of the aliases for character encodings that the xml parser
	 * can handle.
	 * @param encoding the IANA character encoding name of the encoding for this
	 * XML stream
	 * @see XmlParser#parse
	 */
	public final void setEncoding(String encoding) {
		// A null encoding fails inside checkValue, which calls indexOf on it.
		putAttribute(ENCODING_ATTR, encoding);
	}
	
	/**
	 * Gets the encoding attribute of this Element, but could be null.
	 * @return the IANA code for the character encoding of this XML stream, 
	 * null if absent.
	 */
	public final String getEncoding() {
		return getAttribute(ENCODING_ATTR);
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) {
		// MODE_VALUE writes nothing, so the declaration adds no text to a Document's getValue.
		switch (mode) {
			case MODE_SOURCE:
				escapeTextTo(XML_DECL_START, sb);
				break;
			case MODE_MARKUP:
				sb.append(XML_DECL_START);
				break;
			default:
				return;
		}
		
		// Attributes are written in the fixed order version, encoding, standalone, whatever order
		// they were stored in. Any other name in the table is never written. Example: <?xml
		// version='1.0' encoding='UTF-8'?>.
		String val = getAttribute(VERSION_ATTR);
		if (val != null) {
			sb.append(' ');
			writeAttribute(VERSION_ATTR, val, sb, mode);
		}
	
		val = getAttribute(ENCODING_ATTR);
		if (val != null) {
			sb.append(' ');
			writeAttribute(ENCODING_ATTR, val, sb, mode);
		}
	
		val = getAttribute(STANDALONE_ATTR);
		if (val != null) {
			sb.append(' ');
			writeAttribute(STANDALONE_ATTR, val, sb, mode);
		}
	
		switch (mode) {
			case MODE_SOURCE:
				escapeTextTo(DECL_END, sb);
				break;
			case MODE_MARKUP:
				sb.append(DECL_END);
				break;
		}
	}

	/**
	 * This method returns an <code>Enumeration</code> containing the names 
	 * of all of the attributes that this Element has. If there are no
	 * attributes, then it returns an empty enumeration.
	 * @return the enumeration of attributes for this Element
	 */
	 public final Enumeration getAttributeNames() {
		return attributes.keys();
	 }
	
	 /*
	  * (non-Javadoc)
	  * @see Headers#putAttribute(String, String)
	  */
	 public String putAttribute(String name, String value) 
			 throws SoapProtocolException, SoapStateException {
		checkName(name);
		checkValue(value);
		return (String)attributes.put(name, value);
	 }
	
	 /**
	  * gets the value of a named attribute,
	  * this is null if the attribute is not set.
	  * @param name the attribute to fetch the value of
	  * @return the value of the attribute or null if not set.
	  */
	 public final String getAttribute(String name) {
		 return (String)attributes.get(name);
	 }
}
