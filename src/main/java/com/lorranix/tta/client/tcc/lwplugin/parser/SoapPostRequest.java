package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * This class represents an HTTP message, and has access to the headers
 * and the parsed document which is represented by a Node tree.
 */

public final class SoapPostRequest extends HttpMessage {
    
    public SoapPostRequest(Document doc) {
		super(doc);
	}
 
/**
 * Constructs this SoapPostRequest with the supplied headers and Document
 */
public SoapPostRequest(OrderedHashtable headers, Document doc) {
    super(headers, doc);
}

/**
 * gets the start line of this HTTPPost message
 * @see HttpMessage#startLine()
 */
protected final String startLine() {
    // Every request uses the same method and path, and HttpMessage appends the CRLF after this
    // line.
    return "POST /appserver/soap HTTP/1.1";
}
}
