package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>Encodings</code> provides reusable references to character encodings
  * as well as methods to map common encoding names between external
  * representations and Java internal representations.
  */
public final class Encodings {

    /** Name for Java UTF-8 encoding
      */

    public static final String JAVA_UTF8 = "UTF8";

    /** Name for the Java 7-bit ASCII encoding
      */

    public static final String JAVA_ASCII = "ASCII";

    /** Name for Java ISO-8859-1 (Latin-1) encoding
      */

    public static final String JAVA_ISO8859_1 = "ISO8859_1";
	/** Name for the Java Cp1252 encoding
	 */
	public static final String JAVA_CP1252 = "Cp1252";

    /** Name for XML UTF-8 encoding
      */

    public static final String XML_UTF8 = "UTF-8";

    /** Name for XML ISO-8859-1 (Latin-1) encoding
      */

    public static final String XML_ISO8859_1 = "ISO-8859-1";

    /* Return a Java encoding type from an input XML type.
      *
      * @param xmlEncoding a specified XML encoding name
      * @return the corresponding Java encoding name
      */

    public static final String
	xmlToJavaEncoding(String xmlEncoding)
    {
	// Names match exactly and case-sensitively, so "utf-8" or any other name yields null. A null
	// argument throws NullPointerException.
	if (xmlEncoding.equals(XML_ISO8859_1)) {
	    return JAVA_ISO8859_1;
	} else if (xmlEncoding.equals(XML_UTF8)) {
	    return JAVA_UTF8;
	} else {
	    return null;
	}
    }

    /* Return an XML encoding type from an input Java type.
      * @param javaEncoding a specified Java character encoding name
      * @return the corresponding XML encoding name
      */

    public static final String
	javaToXmlEncoding(String javaEncoding)
    {
	// ASCII and Cp1252 are also reported as ISO-8859-1, so the mapping does not round-trip:
	// "ASCII" gives "ISO-8859-1", which maps back to "ISO8859_1". Unknown names give null.
	if (javaEncoding.equals(JAVA_UTF8)) {
	    return XML_UTF8;
	} else if (javaEncoding.equals(JAVA_ISO8859_1)
			|| javaEncoding.equals(JAVA_ASCII)
				|| javaEncoding.equals(JAVA_CP1252) ) {
	    // single-byte encodings are all reported as ISO-8859-1
	    return XML_ISO8859_1;
	} else {
	    return null;
	}
    }

}
