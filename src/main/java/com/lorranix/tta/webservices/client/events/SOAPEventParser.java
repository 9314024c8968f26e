/*
 * Turns a SOAP 1.1 message held in a string into a WSVEvent. The event name is the local name of a
 * child element of the SOAP body, and each child node of that element is stored in a map under its
 * node name with its text content. A child whose name matches "helperid", ignoring case, also
 * supplies the helper id. One shared instance is created lazily through getInstance. If parsing
 * fails, the stack trace is printed and an event is still built from whatever was collected before
 * the failure.
 */
package com.lorranix.tta.webservices.client.events;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.NodeList;

public class SOAPEventParser {
	private static SOAPEventParser m_instance = null;
	private static final String HELPERID = "helperid";
	
	/**
	 * Synchronized so that two threads calling this together for the first time still create only
	 * one instance.
	 */
	public static synchronized SOAPEventParser getInstance() {
		if (m_instance == null) {
			m_instance = new SOAPEventParser();
		}
		return m_instance;
	}
	
	private SOAPEventParser() {
		// DO Nothing
	}
	
	public WSVEvent parseMessage(String message) {
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		String eventName = null;
		String helperID  = null;
		try {			
			ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes("UTF-8"));
	        MessageFactory factory = MessageFactory.newInstance("SOAP 1.1 Protocol");
			MimeHeaders headers = new MimeHeaders();
			// The content type names UTF-8 to match the encoding used for the bytes above.
			headers.addHeader("Content-Type","text/xml; charset=UTF-8");	        
	        SOAPMessage soapMessage = factory.createMessage(headers, bais);
	        

	        Iterator<?> it = soapMessage.getSOAPBody().getChildElements();
	        
	        while (it.hasNext()) {	          
	            Node node = (Node)it.next();
	            // If the body has several child elements, the last one's name becomes the event
	            // name, while the map collects the children of all of them.
	            eventName = node.getLocalName();
	            if (node.hasChildNodes()) {
	            	NodeList nl = node.getChildNodes();
	            	for(int i = 0; i < nl.getLength(); i++) {
	            		org.w3c.dom.Node child = nl.item(i);
	            		if (child.getNodeName().equalsIgnoreCase(HELPERID)) {
	            			helperID = child.getTextContent();
	            		}
	            		// A later child with the same node name overwrites the earlier entry. A
	            		// helperid child is also kept in the map under its own name.
	            		map.put(child.getNodeName(), child.getTextContent());
	            	}
	            }
	        }
	  	} catch (Exception e) {
			// A null message fails at getBytes and ends up here, which yields an event with null
			// helper id and name and an empty map.
			e.printStackTrace();
		}
		return new WSVEvent(helperID, eventName, map);
	}
	
}
