package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>MissingAttributeException</code> is thrown when an expected XML
  * attribute is missing from the XML element to load.
  */
public class MissingAttributeException extends SoapEncodingException {

    /**
     * The message is the missing attribute's name, such as xsi:type.
     */
    public MissingAttributeException()
    {
	super();
    }

    public MissingAttributeException(String message)
    {
	super(message);
    }

}
