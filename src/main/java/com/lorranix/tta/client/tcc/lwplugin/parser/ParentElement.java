package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ParentElement class represents an Element that can have children Nodes
 * under itself.
 * @see Element 
 */
public class ParentElement extends Element implements NodeContainer 
{
	/** End of a tag*/
	public static final String TAG_END = ">";
	/** Start of a close tag*/
	public final static String CLOSE_TAG_START = "</";
	/** End of a closing tag*/
	public final static String CLOSE_TAG_END = ">";
	
	/**
	 * The children of this Element
	 */
	private Vector children;
	
	/**
	 * Constructs a ParentElement with the name and empty set of attributes and
	 * children, allowing content to be added later.
	 * @param name the name of this ParentElement
	 */
	public ParentElement(String name) 
	{
		super(name);
		this.children = new Vector();
	}
	
	/**
	 * Constructs a ParentElement with the supplied name and a text child.
	 * @param name the name of this element
	 * @param content the text String that this Element contains
	 */
	public ParentElement(String name, String content) 
	{
		this(name);
		// Content goes through RawText validation, so '<' or '&' in it is rejected, and null
		// content fails there too.
		addNode(new RawText(content));
	}
	
	/**
	 * Constructs a ParentElement with the supplied name, and attribute
	 * name and value, with a text child.
	 * @param name the name of this element
	 * @param attName the first attribute of this element
	 * @param attValue the value of the first attribute
	 * @param content the text String that this Element contains
	 */
	public ParentElement(String name, String attName, String attValue, 
			String content) 
			{
		super(name, attName, attValue);
		this.children = new Vector();
		addNode(new RawText(content));
			}
	
	/**
	 * Constructs a ParentElement with the supplied name and attributes,
	 * but with no children.
	 * @param name the name of this element
	 * @param attrs the attributes for this Element
	 */
	public ParentElement(String name, Hashtable attrs) 
	{
		super(name, attrs);
		this.children = new Vector();
	}
		
	/**
	 * Constructs a ParentElement with the name, attributes and children
	 * given.
	 * @param name the name of this element
	 * @param attrs the attributes to add to this Element
	 * @param kids the Vector of children nodes
	 */
	public ParentElement(String name, Hashtable attrs, Vector kids) 
	{
		super(name, attrs);
		// The supplied Vector is used directly, so the caller and this element share one child
		// list.
		this.children = (kids == null) ? new Vector() : kids;
	}
	
	/**
	 * This method writes this node, and its child nodes using the markup
	 * start and end strings in mode.
	 * @param sb the StringBuffer to write the String content of this Node
	 * into.
	 * @param mode the mode to write in MODE_SOURCE or MODE_MARKUP
	 */
	protected void writeTo(StringBuffer sb, int mode) 
	{
		// The order is start tag, children, end tag. With no children this gives <a></a>, never
		// the self-closing form.
		writeEnclosed(sb, mode, TAG_START, TAG_END);
		writeChildren(sb, mode);
		writeBare(sb, mode, CLOSE_TAG_START, CLOSE_TAG_END);
	}
	
	/* (non-Javadoc)
	 * @see NodeContainer#getNodes()
	 */
	public final Enumeration getNodes() 
	{
		return children.elements();
	}
	
	/* (non-Javadoc)
	 * @see NodeContainer#addNode(Node)
	 */
	public final void addNode(Node child) 
	{
		if (children == null) 
		{
			children = new Vector(1);
		}
		// Children are appended, so they are written in insertion order.
		children.addElement(child);
	}
}
