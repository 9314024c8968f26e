package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * A RawText is the simplest Node it is a leaf node in the DOM tree that
 * contains a text String as its only content.
 * @see Node
 */
public final class RawText extends Node {
	/**
	 * The text content of this RawText
	 */
	private String text = null;
	
	/**
	 * Constructs this RawText with the supplied value
	 * @param text the text that this node represents
	 */
	protected RawText(String text) {
		// This constructor always validates, so text holding '<' or '&' is rejected. RawText(text,
		// false) skips the check.
		this(text, true);
	}
	
	/**
	 * Creates a RawText Node, validating only if this Node is to be escaped.
	 * @param text this node's text
	 * @param escape if the text should be escaped
	 */
	public RawText(String text, boolean escape) {
		// With escape false the text is stored unchecked and later written verbatim.
		if (escape) {
			checkText(text);
		}
		this.text = text;
	}
		
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) {
		// all three modes write the same
		sb.append(text);
	}
}
