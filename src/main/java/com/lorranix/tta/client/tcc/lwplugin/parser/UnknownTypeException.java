package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>UnknownTypeException</code> is thrown when attempting to load
  * a <code>SoapValue</code> with an unknown type.
  */
public class UnknownTypeException extends SoapEncodingException {

    /**
     * The message is the unrecognized type name passed to createFromType.
     */
    public UnknownTypeException()
    {
	super();
    }

    public UnknownTypeException(String message)
    {
	super(message);
    }

}
