package com.jalnotor.tta.common.soap;

import org.apache.axis.AxisFault;

/**
 * An exception that we throw within WebServices. It keeps track of the
 * real exception it stands for, together with a controlled error type,
 * details, arguments and locale.
 */

public class SOAPCallException extends AxisFault {

    private static final long serialVersionUID = 468270499135374830L;
    /**
     * Holds the cause passed to the (Throwable, String) constructor; every other constructor sets
     * it to this exception itself.
     */
    private java.lang.Throwable realexception;

    String m_details;
    boolean m_controlled;
    String m_type;
    String [] m_args;
    boolean m_forwarded;
    String m_locale;

    /**
     * Constructs a new exception wrapping a cause, with a string
     * describing the exception.
     */
    public SOAPCallException(java.lang.Throwable cause,
			     java.lang.String description) {
	super(description);
	realexception = cause;
    }


    /**
     * Constructs a new exception with controlled error knowledge
     *
     * @param type     the type that is understandable by the protocol end
     * @param details  a readable human string detailing the exception details
     */
    public SOAPCallException(String details, String type) {
	// The type is passed to the superclass as the fault message and is also kept in m_type.
	super(type);
	m_details = details;
	m_controlled = true;
	m_type = type;
	// Pointing at itself gives controlled errors, which have no separate cause, a non-null value
	// from getRealException.
	realexception = this;
    }

    /**
     * Constructs a new exception with controlled error knowledge
     *
     * @param type     the type that is understandable by the protocol end
     */
    public SOAPCallException(String type) {
	super(type);
	m_controlled = true;
	m_type = type;
	realexception = this;
    }

    /**
     * Constructs a new exception with controlled error knowledge and
     * parameters
     *
     * @param type     the type that is understandable by the protocol end
     * @param details  a readable human string detailing the exception details
     * @param args     the arguments that can be added to the error string
     */
    public SOAPCallException(String details, String type, String[] args) {
	super(type);
	m_details = details;
	m_controlled = true;
	m_type = type;
	m_args = args;
	realexception = this;
    }

    /**
     * Constructs a new exception with controlled error knowledge and
     * parameters
     *
     * @param type     the type that is understandable by the protocol end
     * @param args     the arguments that can be added to the error string
     */
    public SOAPCallException(String type, String[] args) {
	super(type);
	m_controlled = true;
	m_type = type;
	m_args = args;
	realexception = this;
    }

    /**
     * Constructs a new exception with a type and a description.
     *
     * @param type         the type that is understandable by the protocol end
     * @param description  a readable human string describing the exception
     * @param forwarded    whether the exception comes from another layer
     */
    public SOAPCallException(String type, String description, boolean forwarded) {
	// Leaves m_controlled false, so isControlled() tells a forwarded exception apart from the
	// controlled ones even though both carry a type.
	super(description);
	m_type = type;
	m_forwarded = forwarded;
	realexception = this;
    }

    /**
     * Returns the real exception as indicated in the constructor
     */
    public java.lang.Throwable getRealException() {
	// Null only when the wrapping constructor was given a null cause.
	return realexception;
    }

    public void setDetails(String details) {
	m_details = details;
    }

    public String getDetails() {
	return m_details;
    }

    public boolean isControlled() {
	return m_controlled;
    }

    public String getType() {
	return m_type;
    }

    public String [] getArguments() {
	// Returns the same array reference given to the constructor, or null when none was given.
	return m_args;
    }

    public boolean getForwarded() {
	return m_forwarded;
    }

    /**
     * Set the locale this text exception is happening in
     */
    public void setLocale(String loc) {
	m_locale = loc;
    }

    /**
     * Returns the locale this text exception happened in
     */
    public String getLocale() {
	return m_locale;
    }

}
