package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * Represents an HTTP response.
 */
public final class HttpResponse extends HttpMessage {
    /**
     * Constructs an HttpResponse with the given body.
     */
    public HttpResponse(Document body) {
        super(body);
    }
    /**
     * Construct an HttpResponse as a response to the given request.
     * No sanity checks are done on the headers.
     */
    public HttpResponse(SoapPostRequest request) {
        super(request.getHeaders());
    }
    /**
     * Construct an HttpResponse as a response to the given request.
     * The given body is used for the response.
     * No sanity checks are done on the headers.
     */
    public HttpResponse(SoapPostRequest request, Document body) {
        super(request.getHeaders(), body);
    }
    /**
     * Construct an HttpResponse  with the given headers and the given body.
     */
    public HttpResponse(OrderedHashtable headers, Document body) {
        super(headers, body);
    }

    /**
     * The status line is fixed. Every response written through this class reports 200 OK,
     * including one whose body carries a SOAP fault.
     */
    protected final String startLine() {
	    return "HTTP/1.1 200 OK";
    }
}
