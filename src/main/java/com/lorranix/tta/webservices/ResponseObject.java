package com.lorranix.tta.webservices;

import java.io.Serializable;

/**
 * The reply to one request of a batch: the tta:response XML the operation returned. The property
 * name is the element name on the wire.
 */
public class ResponseObject implements Serializable {

    private static final long serialVersionUID = 6417620861207766305L;

    private String XML;

    public ResponseObject() {
    }

    public String getXML() {
        return XML;
    }

    public void setXML(String xml) {
        this.XML = xml;
    }
}
