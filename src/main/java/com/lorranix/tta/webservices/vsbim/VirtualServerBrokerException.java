package com.lorranix.tta.webservices.vsbim;

/**
 * A failure of a virtual server broker.
 */
public class VirtualServerBrokerException extends Exception {

    private static final long serialVersionUID = -2793187463606614932L;

    public VirtualServerBrokerException(String message) {
        super(message);
    }

    public VirtualServerBrokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
