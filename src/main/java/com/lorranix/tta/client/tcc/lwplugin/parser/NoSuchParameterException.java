package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * <code>NoSuchParameterException</code> is thrown when a
  * <code>SoapMethodCall</code> parameter is read for which no value has been
  * assigned.  It is a specialization of <code>MissingElementException</code>.
  *
  * @see SoapMethodCall
  */
public class NoSuchParameterException extends MissingElementException {

    /**
     * The message is the parameter name. Catching MissingElementException or SoapEncodingException
     * also catches it.
     */
    public NoSuchParameterException()
    {
	super();
    }

    public NoSuchParameterException(String message)
    {
	super(message);
    }

}
