package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * This class represents the parsed HTTP message as a set of headers and a
 * common DOM tree Document.
 */
public abstract class HttpMessage 
{
	/**
	 * This constant is used internally to represent the content length header,
	 * it is not possible to add a Content-Length header with setHeader(),
	 * as it is computed when the message is written.
	 */
	public static final String CONTENT_LENGTH_HEADER = "Content-Length";
	
	
	/**
	 * The headers for this HTTP message
	 */
	private OrderedHashtable headers;
	/**
	 * The DOM Document for the content of this HTTP Message.
	 */
	private Document document;

/**
 * Constructs this HttpMessage with an empty Hashtable for the headers
 * @param doc the Document to get the body of this message from
 */
public HttpMessage(Document doc) {
    headers = new OrderedHashtable();
    document = doc;
}

/**
 * Constructs this HttpMessage with the Hashtable and parsed DOM Document
 * from the caller.
 * @param headers the Hashtable containing the message headers
 * @param doc the content of this message
 */
public HttpMessage(OrderedHashtable headers, Document doc) {
    // The caller's table is kept, not copied, and its Content-Length entry is removed from it.
    // toString and toBytesWithCharset always append their own computed length.
    this.headers = headers;
    this.document = doc;
    // this makes the request consistent with what we're going to send
    this.headers.remove(CONTENT_LENGTH_HEADER);
}

/**
 * Constructs this HttpMessage with the Hashtable and no Document, which is
 * to be set later
 * @param headers the Hashtable containing the message headers
 */
public HttpMessage(OrderedHashtable headers) {
    // The document stays null until setDocument is called, and toString and the toBytes methods
    // need it set.
    this.headers = headers;
    // this makes the request consistent with what we're going to send
    this.headers.remove(CONTENT_LENGTH_HEADER);
}

/**
 * gets the start line of the HTTP message, which is different for requests
 * and responses.
 * @return the first line of this HTTP message, could be null if it is absent
 */
protected abstract String startLine();

/**
 * This method converts this HTTP message with its associated Document into
 * a byte array of the data, encoded according to the Document's prolog and
 * the Content-Length header field. The method s called with the charset
 * representing the encoding.
 * @return the byte[] containing the message in the encoding set for this
 * object.
 * @throws java.io.UnsupportedEncodingException if the encoding can not be
 * converted to a Java character encoding name, or is not supported by the
 * JVM.
 */
public byte[] toBytes() throws UnsupportedEncodingException {
    // The default XmlDeclaration has no encoding, so the Document needs setEncoding before this
    // can succeed.
    String encoding = document.getEncoding();
    if (encoding == null) {
        throw new UnsupportedEncodingException("No encoding set");
    }
    // The XML encoding name is mapped through Encodings.xmlToJavaEncoding before it is used to
    // encode the body.
    return toBytesWithCharset(Encodings.xmlToJavaEncoding(encoding));
}

/**
 * This method converts this HTTP message with its associated Document into
 * a byte array of the data, encoded according to the charset parameter and
 * the Content-Length header field.
 * @param charset the String name referring to the character set used to
 * encode the String representation of this into Strings.
 * @return the byte[] containing the message in the encoding set for this
 * object.
 * @throws java.io.UnsupportedEncodingException if the encoding s not
 * supported by the JVM.
 */
public byte[] toBytesWithCharset(String charset) throws UnsupportedEncodingException {
    // startLine supplies the first line without its CRLF. Each header follows as name: value CRLF,
    // in headers.keys() order.
    StringBuffer sb = new StringBuffer(startLine());
    sb.append("\r\n");
    for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
        String key = (String)keys.nextElement();
        sb.append(key).append(": ").append(headers.get(key)).
            append("\r\n");
    }
    // The body is encoded before the length is written, so Content-Length counts bytes, not chars.
    // For example, é counts as 2 in UTF-8.
    byte[] body = document.toString().getBytes(charset);
    sb.append(CONTENT_LENGTH_HEADER).append(": ").append(body.length).
        append("\r\n\r\n");
    byte[] headerBytes;
    // the headers are written in the first encoding the JVM supports
    try  { 
        // Only a failure of the final ASCII attempt reaches the caller as
        // UnsupportedEncodingException.
        headerBytes = sb.toString().getBytes("ISO8859_1");
    }
    catch ( UnsupportedEncodingException e )
    {
        try {
            headerBytes = sb.toString().getBytes("Cp1252");
        }
        catch ( UnsupportedEncodingException e1 )
        {
            headerBytes = sb.toString().getBytes("ASCII");
        }
    }
    // The array holds header bytes then body bytes. The blank line ending the headers is already
    // inside headerBytes.
    byte[] message = new byte[headerBytes.length + body.length];
    System.arraycopy(headerBytes, 0, message, 0, headerBytes.length);
    System.arraycopy(body, 0, message, headerBytes.length, body.length);
    return message;
}

/**
 * gets the String representation of this to send to an HTTP service, this
 * is in a format that is compliant with HTTP 1.1.
 * @return the HTTP message, that is either a request or a response.
 */
public String toString() {
    StringBuffer sb = new StringBuffer(startLine());
    sb.append("\r\n");
    for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
        String key = (String)keys.nextElement();
        sb.append(key).append(": ").append(headers.get(key)).
            append("\r\n");
    }
    String body = document.toString();
    // Here Content-Length is the body's char count. It equals the toBytesWithCharset byte count
    // only when every char encodes to one byte.
    sb.append(CONTENT_LENGTH_HEADER).append(": ").append(body.length()).
        append("\r\n\r\n").append(body);
    return sb.toString();
}

/**
 * gets this HTTP message's headers, intended to be for readonly use 
 * @return the collection of headers in this message.
 */
public final OrderedHashtable getHeaders() {
    return headers;
}

/**
 * Adds a header to this message, or sets the value of an existing one
 * @param name the name of the header to add
 * @param value the value of the header to add.
 */
public final void setHeader(String name, String value) {
    // The match is exact and case-sensitive, so only this spelling is ignored. The written length
    // is always computed.
    if (!name.equals(CONTENT_LENGTH_HEADER)) {
        headers.put(name, value);
    }
}

/**
 * returns the header with a given name, or null if it is absent
 * @param name the name of the header to get
 * @return the value of that header, if set, otherwise null
 */
public final String getHeader(String name) {
    return (String)headers.get(name);
}

/**
 * Sets the DOM document of this HTTP message
 * @param doc the document to set for this HTTP message, previously 
 * set documents are replaced without any record being kept or error raised.
 */
public final void setDocument(Document doc) {
    document = doc;
}

/**
 * gets the DOM document for this HTTP message
 * @return the document for this message
 */
public final Document getDocument() {
    return document;
}
}
