package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapArgumentException</code> is thrown when a SOAP element receives
  * illegal arguments.
  */
public class SoapArgumentException extends SoapRuntimeException {

    /**
     * Unchecked, through SoapRuntimeException.
     */
    public SoapArgumentException()
    {
	super();
    }

    public SoapArgumentException(String message)
    {
	super(message);
    }

}
