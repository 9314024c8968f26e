package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapProtocolException</code> is thrown when the semantics or syntax
  * of a SOAP element indicates a violation of the expected communications
  * protocol.
  */
public class SoapProtocolException extends SoapRuntimeException {

    /**
     * Unchecked; catching SoapRuntimeException also catches it.
     */
    public SoapProtocolException()
    {
	super();
    }

    public SoapProtocolException(String message)
    {
	super(message);
    }

}
