package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * The Document class represents an XML 1.0 document, that contains an
 * optional prolog and document Element, the prolog typically contains the
 * xml declaration, a DTD, and possibly comments and processing instructions.
 * Prolog is represented by a Node, which is a Processing Instruction, the
 * Xml Declaration or a Comment 
 * As such, there is only the root Element.
 * The Document represents the root of the DOM tree.  
 * 
 */
public class Document extends Node implements NodeContainer
{
	/** Prolog, the XML declaration, Comments, Processing Instructions and
	* dtd
	*/
	private Node prolog;
	
	/** The root Element */
	private Element root;

	/**
	 * Creates a new Document from components given. If the
	 * prolog parameter is null then a default XML declaration is added. It
	 * is a runtime exception to construct a Document with a null Element.
	 * @throws IllegalArgumentException if the root parameter is null
	 * @param prolog the prolog for this Document, null if not present
	 * @param root the root Element of this Document
	 */
	public Document(Node prolog, Element root) 
	{
		if (root == null)
		{
			throw new IllegalArgumentException("element parameter is not allowed to be null");
		}
		// A missing prolog becomes a default XmlDeclaration, so getDeclaration has one to read. It
		// carries no encoding, so HttpMessage.toBytes fails until setEncoding is called.
		this.prolog = (prolog == null) ? new XmlDeclaration() : prolog;
		this.root = root;
	}
	
	/**
	 * creates a Document by parsing a character stream or String.
	 * The stream or String is expected to be Xml compliant, otherwise a
	 * ParseException is thrown.
	 */
	public static Document parse(String text) throws ParseException 
	{
		// The parser result is cast to Document; any other result type throws ClassCastException.
		return (Document)(new XmlParser(text).parse());
	}

	/**
	 * gets the root Element of this Document.
	 */
	public final Element getRoot() 
	{
		return root;
	}
	
	/**
	 * Gets the prolog for this document.
	 * @return the prolog Node
	 */
	public final Node getProlog() 
	{
		return prolog;
	}
	
	/**
	 * gets the XML declaration for the Document, the prolog is expected
	 * to be an XmlDeclaration.
	 * @return the XmlDeclaration for this Document.
	 */
	public final XmlDeclaration getDeclaration() 
	{
		// This throws ClassCastException when the prolog is some other Node, which makes
		// setEncoding and getEncoding fail too.
		return (XmlDeclaration)prolog;
	}
	
	/**
	 * sets the encoding attribute of the declaration. The encoding parameter
	 * can be any of the aliases for character encodings that the xml parser
	 * can handle.
	 * @param encoding the IANA character encoding name of the encoding for this
	 * XML stream
	 * @see XmlParser#parse
	 */
	public final void setEncoding(String encoding) 
	{
		getDeclaration().setEncoding(encoding);
	}
	
	/**
	 * gets the character encoding of the document. This is interpreted
	 * from the prolog
	 * @return The IANA character encoding name for the character encoding
	 * scheme in use, or null if none set.
	 */
	public final String getEncoding() 
	{
		return getDeclaration().getEncoding();
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) 
	{
		// The prolog is written first, then the root, with nothing between them.
		prolog.writeTo(sb, mode);
		root.writeTo(sb, mode);
	}
	
	/* (non-Javadoc)
	 * @see NodeContainer#getNodes()
	 */
	public final Enumeration getNodes() 
	{
		// Children come from the root element, so findElement and findElements on a Document never
		// test the root element itself, only what lies below it.
		return (root instanceof NodeContainer) ? 
				((NodeContainer)root).getNodes() : null;
	}
	
	/* (non-Javadoc)
	 * @see NodeContainer#addNode(Node)
	 */
	public final void addNode(Node kid) 
	{
		if (root instanceof NodeContainer) 
		{
			((NodeContainer)root).addNode(kid);
		}
	}
}
