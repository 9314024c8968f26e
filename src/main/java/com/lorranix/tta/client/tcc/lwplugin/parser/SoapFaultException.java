package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapFaultException</code> is thrown when a SOAP fault occurs
  * during an RPC method call.
  */
public class SoapFaultException extends SoapEncodingException {

    /**
     * Unchecked, as a SoapEncodingException.
     */
    public SoapFaultException()
    {
	super();
    }

    public SoapFaultException(String message)
    {
	super(message);
    }

}
