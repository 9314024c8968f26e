package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * A CDataSection is a Node which represents text stored inside a
 * <code>CDATA[CDATA_START ... CDATA_END]</code> section. This is used
 * where the content needs to have any ampersands or angle brackets in it.
 * @see Node
 */
public final class CDataSection extends Node {
	/**
	 * The text that marks the beginning of a CDataSection
	 */
	public final static String CDATA_START = "<![CDATA[";
	/**
	 * The text that marks the end of a CDataSection
	 */
	public final static String CDATA_END = "]]>";
	
	/**
	 * The data inside this CDataSection
	 */
	private String data = null;
	/**
	 * Constructs a CDataSection Node 
	 * @param data the data to encode as a CDataSection
	 */
	public CDataSection(String data) {
		// Null is rejected here so every mode can append data without a check. An empty string is
		// allowed and writes <![CDATA[]]>.
		if (data == null) {
			throw new IllegalArgumentException("Can't have null data in a CDSect");
		}
		this.data = data;
	}
		
	/**
	 * This method returns the data contained inside this CDataSection
	 * @return the data which is represented in the CDS
	 */
	public String getData() {
		return data;
	}
	
	/**
	 * This method adds a representation of itself to a StringBuffer according
	 * to a supplied mode parameter.
	 * @param sb the StringBuffer to append the representation of this node to
	 * @param mode the mode that the node should be written in
	 */
	protected void writeTo(StringBuffer sb, int mode) {
		switch (mode) {
			case MODE_VALUE:
				sb.append(data);
				break;
			case MODE_SOURCE:
				// Both markers and the data are escaped. For example, data a<b gives
				// &lt;![CDATA[a&lt;b]]&gt;.
				escapeTextTo(CDATA_START, sb);
				escapeTextTo(data, sb);
				escapeTextTo(CDATA_END, sb);
				break;
			case MODE_MARKUP:
				sb.append(CDATA_START).append(data).append(CDATA_END);
				break;
		}
	}
}
