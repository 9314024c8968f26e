package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>MissingElementException</code> is thrown when an expected child
  * element was not found.
  */
public class MissingElementException extends SoapEncodingException {

    /**
     * The message is the missing element's name or a short description.
     */
    public MissingElementException()
    {
	super();
    }

    public MissingElementException(String message)
    {
	super(message);
    }

}
