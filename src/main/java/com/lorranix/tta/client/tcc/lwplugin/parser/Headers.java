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
     * Set the value of a header, replacing any earlier value.
     *
     * @param header the name of the header to set.
     * @param value the new value of the header.
     * @return the earlier value of the header or null if there was no
     * such value.
     * @exception SoapProtocolException if the name is not a valid
     * XML name.
     * @exception SoapStateException if the value holds both kinds
     * of quote.
     */
    String putAttribute(String header, String value) throws SoapProtocolException, SoapStateException;
    /** 
     * Get the value of a header without any possibility of an exception
     * being thrown.
     */
    String getHeader(String header);
}
