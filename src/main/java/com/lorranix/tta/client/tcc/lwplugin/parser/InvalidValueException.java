package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * <code>InvalidValueException</code> is thrown when trying to load a
  * <code>SoapValue</code> with an invalid value.  The value may be badly
  * formatted or out of range, depending on the <code>SoapValue</code>.
  */
public class InvalidValueException extends SoapEncodingException {

    /**
     * Thrown by SoapInt and SoapShort when text does not parse or is out of range.
     */
    public InvalidValueException()
    {
	super();
    }

    public InvalidValueException(String message)
    {
	super(message);
    }

}
