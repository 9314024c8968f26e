package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapStateException</code> is thrown when a SOAP element is in an
  * illegal state.
  */
public class SoapStateException extends SoapRuntimeException {

    /**
     * Unchecked, through SoapRuntimeException.
     */
    public SoapStateException()
    {
	super();
    }

    public SoapStateException(String message)
    {
	super(message);
    }

}
