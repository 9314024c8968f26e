package com.lorranix.tta.client.bootstrap;

import java.io.IOException;

/**
 * This public class ConnectionException is used to indicate
 * connection errors.
 *
 */
public class ConnectionException extends IOException {

    /**
     * Constructs an ConnectionException with the specified detail
     * message.
     *
     * A detail message is a String that describes this particular exception in more 
     * detail.
     *
     * @param msg  The error message.
     */
    public ConnectionException(String msg) {
        super(msg);
    } // ConnectionException (String)

    /**
     * Constructs an ConnectionException with no specific detail
     * message.
     */
    public ConnectionException() {
        // getMessage returns null for this form.
        super();
    } // ConnectionException ()

} // public class ConnectionException
