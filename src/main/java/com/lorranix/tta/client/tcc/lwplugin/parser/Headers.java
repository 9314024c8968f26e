package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * This interface defines XML nodes that hold named attributes.
 */
public interface Headers {
    /**
     * Return an enumeration of the defined attribute names.
     */
    Enumeration getAttributeNames();
    /**
     * Set the value of an attribute, replacing any earlier value.
     *
     * @param name the name of the attribute to set.
     * @param value the new value of the attribute.
     * @return the earlier value of the attribute or null if there was no
     * such value.
     * @exception SoapProtocolException if the name is not a valid
     * XML name.
     * @exception SoapStateException if the value holds both kinds
     * of quote.
     */
    String putAttribute(String name, String value) throws SoapProtocolException, SoapStateException;
    /** 
     * Get the value of an attribute without any possibility of an exception
     * being thrown.
     */
    String getAttribute(String name);
}
