package com.lorranix.tta.client.bootstrap;

/**
 * This public class CertificateAuthorityException is used to indicate
 * that a certificate authority was not recognised.
 */
public class CertificateAuthorityException extends ConnectionException {

    /**
     * Constructs a CertificateAuthorityException with the specified detail
     * message.
     *
     * A detail message is a String that describes this particular exception in more 
     * detail.
     * 
     * @param msg  The error message
     */
    public CertificateAuthorityException(String msg) {
        super(msg);
    } // CertificateAuthorityException (String)

    /**
     * Constructs a CertificateAuthorityException with no specific detail
     * message.
     */
    public CertificateAuthorityException() {
        super("Certificate Authority not recognised");
    } // CertificateAuthorityException ()

} // public class CertificateAuthorityException extends ConnectionException
