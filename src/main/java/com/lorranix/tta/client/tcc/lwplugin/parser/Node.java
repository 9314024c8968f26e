package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * This class provides access to an Java XML Node
 *
 * This class provides a structure for representing a Node in a received
 * XML string.
 * To be used by Client SOAP engine which is based on a lightweight XML
 * parser.
 *
 */
public abstract class Node {
	/**
	 * The mode we're in where we want to put out the text without escaping
	 */
	protected static final int MODE_VALUE = 0;
	/**
	 * The mode we're in where we want to put out the text escaping entities.
	 */
	protected static final int MODE_SOURCE = 1;
	/**
	 * The mode for writing the source text that would create this Node when
	 * parsed.
	 */
	protected static final int MODE_MARKUP = 2;
	
	/**
	 * This method returns the textual content of this and all contained and
	 * referenced nodes.
	 * @return a String containing the value of this node, or the empty String
	 * if none.
	 */
	public final String getValue() {
		// MODE_VALUE makes tags, declarations and markers contribute nothing, so only text
		// survives. For example, a ParentElement a holding RawText x, EntityReference amp and
		// RawText y returns x&y.
		StringBuffer sb = new StringBuffer();
		writeTo(sb, MODE_VALUE);
		return sb.toString();
	}
	
	/**
	 * This method is similar to getValue() but is intended to return the
	 * escaped Value, i.e. the value with any contained entity and element
	 * references escaped.
	 * @return a String containing the value of this node and the sub-tree
	 * below it with any of the nodes escaped
	 */
	public final String getEscapedValue() {
		// In MODE_SOURCE the markup itself is escaped so the result can sit inside text. For
		// example, a ParentElement a holding RawText b gives &lt;a&gt;b&lt;/a&gt;.
		StringBuffer sb = new StringBuffer();
		writeTo(sb, MODE_SOURCE);
		return sb.toString();
	}
		
	/**
	 * This method returns a String representation of the sub-tree of which
	 * this Node is the root, in a format consistent with the original
	 * content, i.e. including the document declaration or envelope start and
	 * end, and escape codes for any entities that this node uses.
	 * @return a String containing the markup that represents this Node in
	 * the source
	 */
	public final String toString() {
		// MODE_MARKUP writes the tree back as XML. A Document with the default declaration starts
		// with <?xml version='1.0'?>.
		StringBuffer sb = new StringBuffer();
		writeTo(sb, MODE_MARKUP);
		return sb.toString();
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected abstract void writeTo(StringBuffer sb, int mode);
	
 /**
	 * quotes the value String.
	 * If the value contains a ''' then it is quoted in "", and vice versa. If
	 * the value contains both, an IllegalArgumentException is thrown.
	 * @throws IllegalArgumentException
	 * @return the value String quoted in ' or "
	 */
	public static final String quote(String value) {
		// A value with no apostrophe is wrapped in apostrophes: abc gives 'abc', while it's gives
		// "it's".
		StringBuffer work = new StringBuffer();
		appendQuoted(value, MODE_MARKUP, work);
		return work.toString();
	}
	/**
	 * determines which quote to use, an exception is thrown if both ' and "
	 * characters exist in the quoted String
	 */
	public static char pickQuote(String value) {
		// Apostrophes are preferred. Double quotes are used only when the value already holds an
		// apostrophe, and a value holding both quote kinds is rejected.
		if (value.indexOf('\'') < 0) {
			return '\'';
		}
		if (value.indexOf('"') < 0) {
			return'"';
		}
		throw new IllegalArgumentException("Can't quote " + value);
	}
	
	/**
	 * Appends a quoted version of the value to the StringBuffer given, if
	 * the mode parameter is MODE_SOURCE, then the quoted value is escaped.
	 */
	private static final void appendQuoted(String value, int mode, 
			StringBuffer work) {
		// The quote is picked before the switch, so both modes reject a value holding both quote
		// kinds. MODE_VALUE matches no case and appends nothing.
		char qt = pickQuote(value);
		switch (mode) {
		// The surrounding quotes are escaped too, so a in MODE_SOURCE becomes &apos;a&apos;.
		case MODE_SOURCE: 
			escapeCharTo(qt, work);
			escapeTextTo(value, work);
			escapeCharTo(qt, work);
			break;
		case MODE_MARKUP:
			work.append(qt).append(value).append(qt);
			break;
	}
	}
	
	/**
	 * Writes the attributes for this element to the sb StringBuffer, that if
	 * they should be writen in the mode given by mode
	 * @param sb the StringBuffer to append the escaped values of the
	 * attributes to
	 * @param mode the mode to write in MODE_SOURCE or MODE_MARKUP
	 */
	protected final void writeAttributes(StringBuffer sb, int mode) {
		// Only Headers implementations have attributes to write. Other nodes, and MODE_VALUE,
		// append nothing.
		if (this instanceof Headers) {
			Headers me = (Headers)this;
			switch (mode) {
				case MODE_SOURCE:
				case MODE_MARKUP:
					for (Enumeration attrs = me.getAttributeNames(); 
							attrs.hasMoreElements();) {
						String attName = (String)attrs.nextElement();
						// Each attribute gets a leading space to separate it from the tag name or
						// the previous attribute, as in <a x='1' y='2'.
						sb.append(' ');
						writeAttribute(attName, me.getAttribute(attName),
								sb, mode);
					}
					break;
			}
		}
	}

	
	/**
	 * Writes a String containing an escaped name="'value'" pair to a
	 * StringBuffer
	 * @param name the name of the attribute
	 * @param value the value of the attribute
	 * @param sb the StringBuffer to write the attribute to
	 * @param mode the mode in which to write the attribute MODE_SOURCE or
	 * MODE_MARKUP
	 */
	public static final void writeAttribute(String name, String value, 
			StringBuffer sb, int mode) {
		// No space is written before the name; callers add it. Name x with value 1 gives x='1'.
		sb.append(name).append('=');
		appendQuoted(value, mode, sb);
	}
	
	/**
	 * This is a utility method returning a String term from an attribute
	 * name and value pair
	 * @param name the name of the attribute
	 * @param value the value of the attribute
	 * @return a String containing the name=value String
	 */
	public static final String toAttributeString(String name, String value) {
		StringBuffer sb = new StringBuffer();
		writeAttribute(name, value, sb, MODE_MARKUP);
		return sb.toString();
	}
		
	/**
	 * Writes the children of this NodeContainer into sb, if this is not a
	 * NodeContainer then nothing is done.
	 * @param sb the StringBuffer to write the children to
	 * @param mode the mode to write in.
	 * @see #writeTo(StringBuffer, int)
	 */
	protected final void writeChildren(StringBuffer sb, int mode) {
		// Children are written in getNodes order with the same mode, so a whole subtree shares one
		// mode.
		if (this instanceof NodeContainer) {
			NodeContainer me = (NodeContainer)this;
			for (Enumeration kids = me.getNodes(); kids.hasMoreElements(); ) {
				(((Node)(kids.nextElement()))).writeTo(sb, mode);
			}
		}
	}
	
	/**
	 * Escapes those characters that need special handling in XML markup
	 */
	public static final String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		escapeTextTo(s, sb);
		return sb.toString();
	}
	
	/**
	 * Appends the text String to the StringBuffer, escape the characters as
	 * you go
	 */
	public static final void escapeTextTo(String s, StringBuffer sb) {
	int len = s.length();
		for (int i = 0; i < len; i++) {
			escapeCharTo(s.charAt(i), sb);
		}
	}
	
	/**
	 * Appends the character to the StringBuffer, escaped as an entity
	 * reference if needed
	 */
	public static final void escapeCharTo(char c, StringBuffer sb) {
	// All five predefined characters are escaped, both quotes included, so the result fits in text
	// and in attribute values quoted either way. For example, < becomes &lt; and " becomes &quot;.
	String xmlName;
		switch (c) {
			case '<':
				xmlName = EntityReference.LT_NAME;
				break;
			case '>':
				xmlName = EntityReference.GT_NAME;
				break;
			case '&':
				xmlName = EntityReference.AMP_NAME;
				break;
			case '\'':
				xmlName = EntityReference.APOS_NAME;
				break;
			case '"':
				xmlName = EntityReference.QUOT_NAME;
				break;
			default:
				sb.append(c);
				return;
		}
		
		sb.append(EntityReference.ENTITY_START).append(xmlName).
		append(EntityReference.ENTITY_END);
	}
	
	/**
	 * Determines if a String content is a valid XML 1.0 name according to
	 * the rules in XML specification. If the supplied name is not valid
	 * then an exception is thrown
	 * @param name the name to check for validity
	 * @exception SoapProtocolException is thrown if the name is not valid
	 */
	public static final void checkName(String name) 
			throws SoapProtocolException {
		// A null name is rejected, but a zero-length name skips both checks and passes. The first
		// character may also be '_' or ':'; every later one must pass isNameChar.
		boolean valid = name != null;
		if (valid) {
			int len = name.length();
			if (len > 0) {
				char c = name.charAt(0);
				valid = XmlChars.isNameStartChar(c) || c == '_' ||
					c == ':';
				for (int i = 1; valid && i < len; i++) {
					c = name.charAt(i);
					valid = XmlChars.isNameChar(c);
				}
			}			
		}
		
		if (!valid) {
			throw new SoapProtocolException(name);
		}
	}
	
	/**
	 * Checks if the value String is a valid String constant or 
	 * attribute value. Does this by checking if value contains both ' and 
	 * " characters as it is possible to escape one type of quote, but not 
	 * both. If these are present in value then a SoapStateException is thrown.
	 * @param value the value to check
	 * @exception SoapStateException if both ' and " characters are present in
	 * the value String.
	 */
	public static final void checkValue(String value) 
			throws SoapStateException {
		// Only a value holding both quote kinds fails, matching pickQuote, which can wrap a value
		// holding just one. A null value fails with a NullPointerException from indexOf.
		if (value.indexOf('\'') >= 0 && value.indexOf('"') >= 0) {
			throw new SoapStateException(value);
		}
	}
	
	/**
	 * checks the from the source to see if there are any characters in it
	 * that could not be contained in a PCDATA section in the
	 * document. I.e. '<' or '&', if it finds any then it throws
	 * a SoapArgumentException
	 */
	public static final void checkText(String text) 
			throws SoapArgumentException {
		// '>' is allowed. '<' and '&' are refused because RawText writes its text unescaped and
		// they would be read back as markup or references.
		if (text.indexOf('<') >= 0 || text.indexOf('&') >= 0) {
			throw new SoapArgumentException(text);
		}
	}
	
	/**
	 * finds the first (ideally only) Element in the tree below this Node
	 * @param name the unqualified name of the element that we're searching for
	 * @return the first element found that matches this name
	 */
	 public final Element findElement(String name) {
		// The search is depth-first and tests this node before its children, so the first match in
		// document order wins. Names are compared whole, so a prefixed name such as SOAP-ENV:Body
		// must be given with its prefix.
		Element me = null;
		if (this instanceof Element) {
			me = (Element)this;
		if (me.getName().equals(name)) {
			return me;
			}
		}
		
		if (this instanceof NodeContainer) {
			Element found = null;
			// The loop stops at the first child subtree that yields a match.
			for (Enumeration kids = ((NodeContainer)this).getNodes(); 
					kids.hasMoreElements() && found == null;) {
				Node kid = (Node)kids.nextElement();
				found = kid.findElement(name);
			}
			return found;
		}
		
		return null;
	}
	
	/**
	 * gets all of the elements in a Node tree for a given name.
	 * @param name the name of the elements to find
	 */
	public final Enumeration findElements(String name) {
		// Matches are collected in document order: this node first when it matches, then each
		// subtree left to right.
		Vector v = new Vector();
		collectElements(name, v);
		return v.elements();
	}
	
	/**
	 * this method collects any Elements in the Node tree, and it is intended
	 * to be called recursively to traverse an Xml node tree.
	 * @param name the name of the elements to search for
	 * @param v the Vector to collect the elements in
	 */
	private void collectElements(String name, Vector v) {
		if (this instanceof Element) {
			Element me = (Element)this;
			if (me.getName().equals(name)) {
				v.addElement(this);
			}
		}
		
		if (this instanceof NodeContainer) {
			for (Enumeration kids = ((NodeContainer)this).getNodes(); 
					kids.hasMoreElements();) {
				Node kid = (Node)kids.nextElement();
				kid.collectElements(name, v);
			}
		}
	}
	
	/**
	 * this method attempts to present the value of this Node as a boolean
	 * value
	 * @return the boolean value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public boolean asBoolean() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			// Any value other than "true" in any letter case gives false rather than an exception.
			// This includes "1", "yes" and the empty value.
			return "true".equalsIgnoreCase(getValue());
		}
		// The exception carries this node's markup, so the failing text or element shows in the
		// message.
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a byte value
	 * @return the byte value of this node
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public byte asByte() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			// The integer parsers take the text unmodified. Surrounding whitespace, or an
			// out-of-range value such as 200 for a byte, throws an unchecked NumberFormatException
			// rather than SoapFaultDetailException.
			return Byte.parseByte(getValue());
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a short value
	 * @return the short value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public short asShort() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			return Short.parseShort(getValue());
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as an int value
	 * @return the int value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public int asInt() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			return Integer.parseInt(getValue());
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a long value
	 * @return the long value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public long asLong() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			return Long.parseLong(getValue());
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a float value
	 * @return the float value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public float asFloat() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			// Float.valueOf trims surrounding whitespace, unlike the integer parsers above.
			// Malformed text still throws NumberFormatException.
			return Float.valueOf(getValue()).floatValue();
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a double value
	 * @return the double value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public double asDouble() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			return Double.valueOf(getValue()).doubleValue();
		}
		throw new SoapFaultDetailException(toString());
	}
	
	/**
	 * this method attempts to present the value of this Node as a String value
	 * @return the String value of this node if it is a NodeContainer
	 * @exception SoapFaultDetailException if this Node is not a NodeContainer
	 */
	public String asString() throws SoapFaultDetailException {
		if (this instanceof NodeContainer) {
			return getValue();
		}
		throw new SoapFaultDetailException(toString());
	}
}
