package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * This interface defines containers that provide named headers.
 */
public interface Headers {
    /**
     * Return an enumeration of the defined header names.
     */
    Enumeration getHeaderNames();
    /**
     * Get the value of a header.
     *
     * @param header the name of the header whose value is required.
     * @param path the target of the request.
     * @return the value of the header field or null if there is no
     * such value.
     * @exception SoapProtocolException if a header value cannot be
     * derived due to a protocol error.
     * @exception SoapStateException if a header value cannot be
     * derived due to a state error.
     */
    String getHeaderValue(String header, String path) throws SoapProtocolException, SoapStateException;
    /** 
     * Get the value of a header without any possibility of an exception
     * being thrown.
     */
    String getHeader(String header);
}
