package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapRuntimeException</code> is the parent class of the unchecked
  * exceptions thrown by SOAP protocol elements.
  *
  */

public class SoapRuntimeException extends RuntimeException {

    /**
     * Unchecked, so SOAP elements can throw it without declaring it.
     */
    public SoapRuntimeException()
    {
	super();
    }

    public SoapRuntimeException(String message)
    {
	super(message);
    }

}
