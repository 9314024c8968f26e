package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * <code>InvalidArrayTypeException</code> is thrown when attempting to load
  * a <code>SoapArray</code> with an improperly formatted type value.
  */
public class InvalidArrayTypeException extends SoapEncodingException {

    /**
     * Thrown when an arrayType value has no '[', as in "xsd:int".
     */
    public InvalidArrayTypeException()
    {
	super();
    }

    public InvalidArrayTypeException(String message)
    {
	super(message);
    }

}
