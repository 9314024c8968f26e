package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Hashtable;

/**
 * The EmptyElement class represents an Element, which look like this in the
 * XML markup: &lt;Name ... /&gt;  where the ... represent attributes that
 * the name Element has in the markup document.
 * @see Element
 */ 

public final class EmptyElement extends Element 
{
	/**End of an empty element*/
	public static final String EMPTY_TAG_END = "/>";
	
	/**
	 * Constructs an EmptyElement with the supplied name and no attributes
	 * @param name the name of this Element
	 */
	public EmptyElement(String name) 
	{
		super(name);
	}
	
	/**
	 * Constructs an Element with the supplied name and attributes.
	 * @param name the name of this Element
	 * @param attributes the attributes of this Element
	 */
	public EmptyElement(String name, Hashtable attributes)
	{
		super(name, attributes);
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) 
	{
		// This writes one self-closing tag, such as <br/> or <br a='1'/>. There is no end tag, and
		// MODE_VALUE writes nothing.
		writeEnclosed(sb, mode, Element.TAG_START, EMPTY_TAG_END);
	}
}
