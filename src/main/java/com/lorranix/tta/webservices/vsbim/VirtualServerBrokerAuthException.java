package com.lorranix.tta.webservices.vsbim;

/**
 * A virtual server broker refused the credentials it was given.
 */
public class VirtualServerBrokerAuthException extends VirtualServerBrokerException {

    private static final long serialVersionUID = 4904436627069419317L;

    public VirtualServerBrokerAuthException(String message) {
        super(message);
    }
}
