package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Hashtable;

/**
 * The 5 XML predefined entities.
 * 1. lt, aka less than, &lt;
 * 2. gt, aka greater than, &gt;
 * 3. apos, aka apostrophe or single quotation mark, &apos;
 * 4. quot, aka quotation mark, &quot;
 * 5. amp, aka ampersand, &amp;
 *
 * They can be used in documents by referencing them as entities. For example
 * the &lt; could be represented by &amp;lt;. The only entities that are
 * required to be used in this way are &lt;  and &amp;, to allow the use of
 * text data and attribute values that contain these characters in XML
 * documents without being interpreted as the start of an tag or the start of
 * an entity reference.
 * @see Node 
 */

public final class EntityReference extends Reference 
{
	/** The start of an entity, character or element reference*/
	public static final String ENTITY_START = "&";
	/** The end of an entity, character or element reference*/
	public static final String ENTITY_END = ";";
	
	/** The name of less_than entity*/
	public static final String LT_NAME = "lt";
	/** The name of greater_than entity*/
	public static final String GT_NAME = "gt";
	/** The name of apostrophe entity*/
	public static final String APOS_NAME = "apos";
	/** The name of quotation mark entity*/
	public static final String QUOT_NAME = "quot";
	/** The name of ampersand entity*/
	public static final String AMP_NAME = "amp";
	
	/** A static Hashtable that is used to store the character values associated
	* with predefined entities.
	*/
	private static Hashtable entityValues;
	
	static 
	{
		// This maps each predefined entity name to its character. It is filled once at class load
		// and only read afterwards.
		entityValues = new Hashtable();
		entityValues.put(LT_NAME, "<");
		entityValues.put(GT_NAME, ">");
		entityValues.put(AMP_NAME, "&");
		entityValues.put(APOS_NAME, "'");
		entityValues.put(QUOT_NAME, "\"");
	}
	
	/**
	 * The name of this entity
	 */
	private String name;
	
	/**
	 * Constructs a new EntityReference class with the supplied entity name
	 * @param text the name of the entity to stored with this reference
	 */
	public EntityReference(String text) 
	{
		// The name is stored unchecked; any string is accepted.
		name = text;
	}
	
	/**
	 * gets the name of the entity for this EntityReference
	 * @return the name of the entity for this EntityReference
	 */
	public String getName()
	{
		return name;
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
				// Names outside the five predefined entities have no value and contribute nothing
				// to getValue.
				String value = (String)entityValues.get(name);
				if (value != null) 
				{
					sb.append(value);
				}
				break;
			case MODE_SOURCE:
				// Only the leading & needs escaping, so name lt gives &amp;lt; here and &lt; in
				// MODE_MARKUP.
				escapeTextTo(ENTITY_START, sb);
				sb.append(name).append(ENTITY_END);
				break;
			case MODE_MARKUP:
				sb.append(ENTITY_START).append(name).append(ENTITY_END);
				break;
		}
	}
}
