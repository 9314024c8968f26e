package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapFaultDetailException</code> is thrown to indicate the detail of
  * the SOAP fault that occurred.
  */
public class SoapFaultDetailException extends SoapFaultException {

    /**
     * Catching SoapFaultException also catches it.
     */
    public SoapFaultDetailException()
    {
	super();
    }

    public SoapFaultDetailException(String message)
    {
	super(message);
    }

}
