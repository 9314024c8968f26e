package com.lorranix.tta.client.bootstrap;

/**
 * This public class ServerCertificateException is used to indicate
 * that a server certificate was not recognised.
 *
 */
public class ServerCertificateException extends ConnectionException {

    /**
     * Constructs a ServerCertificateException with the specified detail
     * message.
     *
     * A detail message is a String that describes this particular exception in more 
     * detail.
     *
     * @param msg  The error message
     */
    public ServerCertificateException(String msg) {
        super(msg);
    } // ServerCertificateException (String)

    /**
     * Constructs a ServerCertificateException with no specific detail
     * message.
     */
    public ServerCertificateException() {
        super("Server Certificate not recognised");
    } // ServerCertificateException ()

} // public class ServerCertificateException extends ConnectionException
