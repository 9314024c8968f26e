package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * Parse an HTTP message, while generating SOAP entities.  The headers are
 * parsed here; the body is passed to a dedicated XmlParser.
 */
public final class HttpParser extends TextParser {

    /**
     * Construct a Parser
     */
    public HttpParser(String s) {
        super(s);
    }
    /**
     * Parse the input.
     * @exception ParseException if parsing fails.
     * @return SoapPostRequest if an HTTP POST was parsed,
     * HttpResponse if a HTTP response was parsed.  Null if the input
     * does not look like an HTTP POST or response, or has no body.
     */
    public Object parse() throws ParseException {
        OrderedHashtable h;
        int ptype;  // 0 == response, 1 == post

        Object result;
        h = new OrderedHashtable();

        ptype = 0;
        // Only a request starting with "POST" or a status line starting with "HTTP" is recognised.
        // Anything else yields null with nothing consumed.
        if (readLiteral("POST") != null) {
            ptype = 1;
        } else if (readLiteral("HTTP") == null) {
            return null;
        }
        readLine();  // Ignore the request or status line.
        while (true) {
            // An empty line ends the headers and the rest is the XML body. Input that ends before
            // that line throws.
            if (readNewline()) {
                break;  // Body.
            }
            String field;
            String value;

            field = readUntilChar(':');
            // A header line without a colon makes readUntilChar run to the end, so this consume
            // throws ParseFailureException.
            consume();  // Consume the colon.
            while (true) {
                if (readOneOf(" \t") < 0) {
                    break;
                }
            }
            value = readLine();
            h.put(field, value);
        }
        XmlParser x;
        x = new XmlParser(getRemainder());
        Document doc;

        doc = (Document)x.parse();
        if (doc == null) {
            return null;
        }
        SoapEnvelope env;
        if (doc.findElement("SOAP-ENV:Fault") != null) {
            env = new SoapFault(doc);
        } else {
            env = new SoapEnvelope(doc);
        }

        if (ptype != 0) {
            result = new SoapPostRequest(h, env);
        } else {
            result = new HttpResponse(h, env);
        }
        return result;
    }
}
