package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * The CharReference is a Reference to a single unicode character, which
 * is represented by its Unicode code point.
 * @see Node
 */

public final class CharReference extends Reference 
{
	/** The start of a character reference to a Unicode code point*/
	public static final String CHAR_REF_START = "&#";
	/** The end of an entity, character or element reference*/
	public static final String REF_END = ";";

	/**
	 * The code point for this Character reference
	 */
	private char character;
	
	/**
	 * Constructs a new CharReference class with the supplied code point
	 * @param c the Unicode code point which is the char for this reference
	 */
	public CharReference(char c) 
	{
		this.character = c;
	}
	
	/**
	 * This method returns the char referenced by this Node.
	 * @return the Unicode character represented by this CharReference.
	 */
	public char getCharacter()
	{
		return character;
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) 
	{
		switch (mode) 
		{
			case MODE_VALUE:
				// MODE_VALUE yields the character itself, A rather than &#65;.
				sb.append(character);
				break;
			case MODE_SOURCE:
				escapeTextTo(CHAR_REF_START, sb);
				// The code point is written in decimal. 'A' gives &#65; in MODE_MARKUP and
				// &amp;#65; in MODE_SOURCE, where only the & needs escaping.
				sb.append(String.valueOf((int)character));
				sb.append(REF_END);
				break;
			case MODE_MARKUP:
				sb.append(CHAR_REF_START).append(
						String.valueOf((int)character)).append(REF_END);
				break;
			}
	}
}
