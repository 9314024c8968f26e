package com.lorranix.tta.client.tcc.lwplugin.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpParserTest {

    private static final String ENVELOPE_START = "<?xml version='1.0' encoding='UTF-8'?>"
        + "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
        + " xmlns:xsi='http://www.w3.org/1999/XMLSchema-instance' xmlns:xsd='http://www.w3.org/1999/XMLSchema'>"
        + "<SOAP-ENV:Body>";
    private static final String ENVELOPE_END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    private static String message(String startLine, String body) {
        return startLine + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    @Test
    void readsARequestItWroteAndOneTheClientWrote() throws Exception {
        SoapMethodCall call = new SoapMethodCall("ns1:helperInit");
        call.putString("connectioncookie", "a+b&<c>");
        call.putInt("port", 8080);
        call.putBoolean("secure", true);
        SoapPostRequest sent = new SoapPostRequest(call.toElement());
        sent.getDocument().setEncoding("UTF-8");
        String wire = new String(sent.toBytes(), StandardCharsets.UTF_8);
        assertTrue(wire.startsWith("POST /appserver/soap HTTP/1.1\r\n"), wire);

        SoapPostRequest request = assertInstanceOf(SoapPostRequest.class, new HttpParser(wire).parse());
        SoapMethodCall read = new SoapMethodCall((SoapEnvelope) request.getDocument());
        assertEquals("ns1:helperInit", read.getName());
        assertEquals("a+b&<c>", read.getString("connectioncookie"));
        assertEquals(8080, read.getInt("port"));
        assertTrue(read.getBoolean("secure"));

        String webserver = message("POST /appserver/soap HTTP/1.1", ENVELOPE_START
            + "<ns1:webserver SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
            + "<url xsi:type='xsd:string'>http://localhost/a?x=1&amp;y=2</url><frame xsi:type='xsd:string'>main</frame>"
            + "</ns1:webserver>" + ENVELOPE_END);
        request = assertInstanceOf(SoapPostRequest.class, new HttpParser(webserver).parse());
        read = new SoapMethodCall((SoapEnvelope) request.getDocument());
        assertEquals("http://localhost/a?x=1&y=2", read.getString("url"));
        assertEquals("main", read.getString("frame"));
        assertThrows(NoSuchParameterException.class, () -> new SoapMethodCall((SoapEnvelope)
            ((HttpMessage) new HttpParser(webserver).parse()).getDocument()).getString("target"));
    }

    @Test
    void readsAnArrayItWrote() throws Exception {
        SoapMethodCall call = new SoapMethodCall("ns1:init");
        call.putParameter("clientcapabilities", new SoapArray("cap", new Hashtable<>(Map.of("k", "v"))));
        SoapPostRequest request = assertInstanceOf(SoapPostRequest.class,
            new HttpParser(new SoapPostRequest(call.toElement()).toString()).parse());
        SoapValue caps = new SoapMethodCall((SoapEnvelope) request.getDocument()).getParameter("clientcapabilities");
        assertEquals("xsd:string[1]", caps.getTypeName());
    }

    @Test
    void readsAMessageWithADocumentTypeDeclaration() throws Exception {
        String body = ENVELOPE_START.replace("?>", "?><!DOCTYPE SOAP-ENV:Envelope SYSTEM \"soap.dtd\" ["
            + "<!ELEMENT ns1:webserver (url, frame)><!ELEMENT url (#PCDATA)>"
            + "<!ATTLIST url xsi:type CDATA \"xsd:string\" ref IDREF #IMPLIED>]>")
            + "<ns1:webserver><url xsi:type='xsd:string'>http://localhost/x</url><frame xsi:type='xsd:string'>main</frame>"
            + "</ns1:webserver>" + ENVELOPE_END;
        SoapPostRequest request = assertInstanceOf(SoapPostRequest.class,
            new HttpParser(message("POST /appserver/soap HTTP/1.1", body)).parse());
        assertEquals("http://localhost/x", new SoapMethodCall((SoapEnvelope) request.getDocument()).getString("url"));
    }

    @Test
    void tellsResponsesFaultsAndEmptyBodiesApart() throws Exception {
        Object fault = new HttpParser(message("HTTP/1.1 500 Error", ENVELOPE_START
            + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>no</faultstring></SOAP-ENV:Fault>"
            + ENVELOPE_END)).parse();
        assertInstanceOf(SoapFault.class, assertInstanceOf(HttpResponse.class, fault).getDocument());

        Object response = new HttpParser(message("HTTP/1.1 200 OK", ENVELOPE_START
            + "<ns1:helperAgedPasswordResponse><return xsi:type='xsd:string'>&lt;ok/&gt;</return>"
            + "</ns1:helperAgedPasswordResponse>" + ENVELOPE_END)).parse();
        SoapResponse read = new SoapResponse((SoapEnvelope) assertInstanceOf(HttpResponse.class, response).getDocument());
        assertTrue(read.matchesName("ns1:helperAgedPassword"));

        // A message without a body is no message, not an error
        assertNull(new HttpParser(message("HTTP/1.1 200 OK", "")).parse());
        assertNull(new HttpParser("GET / HTTP/1.1\r\n\r\n").parse());
    }

    @Test
    void rejectsBrokenMessages() {
        assertThrows(ParseException.class, () -> new HttpParser("POST / HTTP/1.1\r\nno colon here\r\n\r\n<a/>").parse());
        assertThrows(ParseException.class, () -> new HttpParser(message("POST / HTTP/1.1",
            ENVELOPE_START + "<ns1:webserver><url xsi:type='xsd:string'>x</frame>")).parse());
    }
}
