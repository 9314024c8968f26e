/*
 * Parses an XML response into an IResponse tree that has a root node for the tta:response element.
 * Each obj element becomes a child node named by its name attribute, and every other element is a
 * field whose text is added as a value on the nearest enclosing node. m_Stack mixes IResponse
 * nodes with String field names: a field's name is pushed when it opens and popped when it closes,
 * and the text collected in m_Buffer is stored under that name. The root is never popped by the
 * handler, so parse takes it from the stack after the document ends, returning null on any
 * exception.
 */
package com.lorranix.tta.webservices.parser;

import java.io.Serializable;
import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseParser implements Serializable {
	
	private static final long serialVersionUID = 3589321963264076065L;
	
	/**
	 * Elements with this name are skipped when they open and close, but their text still collects
	 * in the buffer.
	 */
	private static final String SRC = "src";
	private static final int BUFFER_INCREMENT = 1024;
	
	private static final String m_ContainerTag = "tta:response";
	private static final String[] m_ObjectTags = {"obj"};

	private char[] m_Buffer;
	private int m_Offset;
	/**
	 * Raw type because it holds both IResponse nodes and String field names.
	 */
	private Stack m_Stack;
	private IResponseFactory m_Factory;
	
	public ResponseParser() {
		this(DefaultResponseFactory.newInstance());
	}
	
	public ResponseParser(IResponseFactory _factory) {
		m_Factory = _factory;
		m_Buffer = new char[BUFFER_INCREMENT];
	}
	
	public IResponse parse(String _xml) {
		IResponse result = null;
		try {
			m_Stack = new Stack();
			m_Offset = 0;

			XMLReader parser = new SAXParser();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setContentHandler(new Impl());

			parser.parse(new InputSource(new StringReader(_xml)));
			// The container's end tag leaves the root on the stack, so it is what remains here. A
			// document made only of field elements leaves the stack empty, so this pop throws and
			// null is returned.
			result =  (IResponse) m_Stack.pop();
			if (!m_Stack.empty()) {
				System.out.println("Parse stack NOT empty!");
			}
		} catch (Exception ex) {
			// Diagnostics are printed only for non-null input; null input still fails inside the
			// parse and returns null without output.
			if (_xml != null) {
				ex.printStackTrace();
	        	System.out.println("parse: " + ex.toString());
	        	System.out.println("Input XML: " + _xml);
			}
		}
		return result;
	}
	
	private String getName(Attributes _attributes, String _default) {
		String name = null;
		if (_attributes != null ) {
			for(int i = 0; i < _attributes.getLength(); i++) {
				if (_attributes.getLocalName(i).equalsIgnoreCase("name")) {
					name = _attributes.getValue(i);
					break;
				}
			}
		}
		if (name == null) {
			name = _default;
		}
		return name;
	}
	
	private HashMap<String, String[]> loadAttributes(Attributes _attributes) {
		return loadAttributes(_attributes, false);
	}
	
	private HashMap<String, String[]> loadAttributes(Attributes _attributes, boolean _skipName) {
		HashMap <String,String[]> attributes = null;
		if (_attributes != null) {
			int length = _attributes.getLength(); 
			// Sized so the default load factor does not force a rehash; 3 attributes request a
			// capacity of 5.
			attributes = new HashMap<String,String[]>(length*4/3 + 1);
			for(int i = 0; i < length; i++) {
				String name = _attributes.getLocalName(i);
				if (_skipName && name.equalsIgnoreCase("name")) {
					continue;
				}
				String value = _attributes.getValue(i);
				attributes.put(name, new String[] {value});
			}
		} else {
			// Null attributes still yield an empty map, so callers never receive null.
			attributes = new HashMap<String,String[]>(2);
		}
			
		return attributes;
	}
	
	class Impl extends DefaultHandler {
		
		public Impl() {
			super();
		}
	
		public void startElement(String _uri,
								 String _localName,
								 String _qName,
								 Attributes _attributes)
		throws SAXException {
			
			if (_qName.equals(SRC)) {
				return;
			}
			if(_qName.equals(m_ContainerTag)) {
				IResponse response = m_Factory.newResponseObject2(m_ContainerTag, loadAttributes(_attributes));
				m_Stack.push(response);
				return;
			}
			if (m_ObjectTags != null &&
				m_ObjectTags.length > 0) {
				for (int i = 0; i < m_ObjectTags.length; i++) {
					if (_qName.equals(m_ObjectTags[i])) {
						try {
							if (m_Stack.isEmpty()) {
								// An obj with nothing below it gets a container root created for
								// it, so it always has a parent when it closes.
								IResponse response = m_Factory.newResponseObject2(m_ContainerTag, loadAttributes(null));
								m_Stack.push(response);
							}
							String name = getName(_attributes, _qName);
							// The name attribute becomes the node's element name and is dropped
							// from its attributes; <obj name="user" id="3"> gives node "user" with
							// attribute id = {"3"}.
							IResponse response = m_Factory.newResponseObject2(name, loadAttributes(_attributes, true));
							m_Stack.push(response);
							return;
						} catch (EmptyStackException ese) {
						} catch (Exception ex) {
						}
					}
				}
			}
	
			// A field element: its name is pushed as a String, and the buffer is cleared so only
			// text inside this element is stored when it closes.
			m_Stack.push(getName(_attributes, _qName));
			m_Offset = 0;
		}
		
		public void endElement(String _uri,
							   String _localName,
							   String _qName)
		throws SAXException {
			if (_qName.equals(SRC)) {
				return;
			}
			// Nothing is popped here, which keeps the root on the stack for parse.
			if(_qName.equals(m_ContainerTag)) {
				return;
			}
			if (m_ObjectTags != null &&
				m_ObjectTags.length > 0){
				for (int i = 0; i < m_ObjectTags.length; i++) {
					if (_qName.equals(m_ObjectTags[i])) {
						try {
							IResponse response = (IResponse) m_Stack.pop();
							IResponse parent = (IResponse) m_Stack.peek();
							parent.addChild(response);
						} catch (EmptyStackException ese) {
						}
						return;
					}
				}
			}
			try {
				// The element below a field must be a node; a field nested directly inside another
				// field makes this cast throw ClassCastException, which ends the parse with null.
				String name = (String) m_Stack.pop();
				IResponse parent = (IResponse) m_Stack.peek();
				String data = new String(m_Buffer, 0, m_Offset);
				String[] values = parent.getAttribute(name);
				// Repeated fields collect into a growing array: <n>a</n><n>b</n> gives n =
				// {"a","b"}. An empty first value is overwritten instead, so <n></n><n>b</n> gives
				// n = {"b"}.
				if (values[0] == null || values[0].length() == 0) {
					values[0] = data;
				} else {
					String[] oldValues = values;
					values = new String[oldValues.length + 1];
					for (int i = 0; i < oldValues.length; i++) {
						values[i] = oldValues[i];
					}
					values[values.length - 1] = data;
				}
				parent.setAttribute(name, values);
				m_Offset = 0;
			} catch (EmptyStackException ese) {
			}
		}
	
		public void characters(char[] _ch,
							   int _start,
							   int _length)
		throws SAXException {
			// Grows in 1024-char steps until the new text fits, keeping the m_Offset chars already
			// gathered.
			while (m_Buffer.length < (m_Offset + _length)) {
				char[] tmp = new char[m_Buffer.length + BUFFER_INCREMENT];
				System.arraycopy(m_Buffer, 0, tmp, 0, m_Offset);
				m_Buffer = tmp;
			}
			System.arraycopy(_ch, _start, m_Buffer, m_Offset, _length);
			m_Offset += _length;
		}
	}
}
