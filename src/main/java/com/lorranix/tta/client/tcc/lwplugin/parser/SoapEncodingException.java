package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
  * SoapEncodingException is the parent of all exceptions thrown when
  * SOAP encoded values cannot be read.  Applications can catch this
  * exception and report protocol errors.
  */
public class SoapEncodingException extends RuntimeException {

    /**
     * Extends RuntimeException directly, so catching SoapRuntimeException does not catch encoding
     * errors.
     */
    public SoapEncodingException()
    {
	super();
    }

    public SoapEncodingException(String message)
    {
	super(message);
    }

}
