/*
 * Parses an XML string with a Xerces SAX parser into a tree of IResponse nodes, one per element,
 * named by the element's qualified name and holding its attributes as one-element arrays. Text is
 * collected in m_Buffer by characters and flushed by addData into an attribute named after the
 * element itself. m_Stack holds the currently open elements, and the root is recorded in m_Top
 * when it closes. parse resets the stack and offset on entry, and the inner handler reads and
 * writes these instance fields during the call.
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

public class GeneralParser implements Serializable {

	private static final long serialVersionUID = 5904760748492737966L;

	private static final int BUFFER_INCREMENT = 1024;

	/**
	 * Grows in steps of BUFFER_INCREMENT and never shrinks; m_Offset counts the characters
	 * gathered since the last flush.
	 */
	private char[] m_Buffer;
	private int m_Offset;
	private Stack<IResponse> m_Stack;
	private IResponseFactory m_Factory;
	private IResponse m_Top;

	public GeneralParser() {
		this(DefaultResponseFactory.newInstance());
	}

	public GeneralParser(IResponseFactory _factory) {
		m_Factory = _factory;
		m_Buffer = new char[BUFFER_INCREMENT];
	}

	public IResponse parse(String _xml) {
		IResponse result = null;
		try {
			m_Stack = new Stack<IResponse>();
			m_Offset = 0;

			XMLReader parser = new SAXParser();
			// do not resolve external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setContentHandler(new Impl());

			parser.parse(new InputSource(new StringReader(_xml)));
			result =  m_Top;
		} catch (Exception ex) {
			// Any exception, including one from a malformed document, is printed to standard
			// output and makes parse return null.
			System.out.println("parse: " + ex.toString());
		}
		return result;
	}

	/**
	 * Returns the value of the first attribute whose local name is "name" in any letter case, or
	 * _default when there is none.
	 */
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

	/**
	 * Each value is wrapped in a new one-element array; with _skipName true, attributes named
	 * "name" in any case are left out. Never returns null.
	 */
	private HashMap<String, String[]> loadAttributes(Attributes _attributes, boolean _skipName) {
		HashMap <String,String[]> attributes = new HashMap<String, String[]>();
		if (_attributes != null) {
			int length = _attributes.getLength(); 
			for(int i = 0; i < length; i++) {
				String name = _attributes.getLocalName(i);
				if (_skipName && name.equalsIgnoreCase("name")) {
					continue;
				}
				String value = _attributes.getValue(i);
				attributes.put(name, new String[] {value});
			}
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
			try {
				// Text gathered so far belongs to the element still open, so it is flushed into
				// that element before the child is opened. For the root element peek throws and
				// the catch creates the node without flushing.
				addData(m_Stack.peek());
				IResponse response = m_Factory.newResponseObject2(_qName, loadAttributes(_attributes));
				m_Stack.push(response);
			} catch (EmptyStackException ese) {
				IResponse response = m_Factory.newResponseObject2(_qName, loadAttributes(_attributes));
				m_Stack.push(response);
			}
		}

		public void endElement(String _uri,
				String _localName,
				String _qName)
		throws SAXException {
			IResponse response = null;
			try {
				// The closing element first receives its remaining text, then is attached to the
				// element below it; when nothing is below, peek throws and the catch keeps the
				// node as the root.
				response = m_Stack.pop();
				addData(response);
				IResponse parent = m_Stack.peek();
				parent.addChild(response);
			} catch (EmptyStackException ese) {
				// no parent left: this is the root element
				m_Top = response;
			}
		}

		public void characters(char[] _ch,
				int _start,
				int _length)
		throws SAXException {
			// Adds 1024 chars until the new text fits, copying only the m_Offset chars already in
			// use; with a 1024-char buffer, offset 1000 and 100 new chars, one step grows it to
			// 2048.
			while (m_Buffer.length < (m_Offset + _length)) {
				char[] tmp = new char[m_Buffer.length + BUFFER_INCREMENT];
				System.arraycopy(m_Buffer, 0, tmp, 0, m_Offset);
				m_Buffer = tmp;
			}
			System.arraycopy(_ch, _start, m_Buffer, m_Offset, _length);
			m_Offset += _length;
		}

		/**
		 * Text, including whitespace, is stored under the element's own name, so
		 * <a>hi<b/>there</a> leaves attribute a = {"hithere"}: "hi" is flushed when b opens and
		 * "there" is appended when a closes. An existing attribute with the same name as the
		 * element receives the text as well.
		 */
		private void addData(IResponse _parent) {
			String data = new String(m_Buffer, 0, m_Offset);
			if (data.length() > 0) {
				String[] values = _parent.getAttribute(_parent.getElementName());
				if (values[0] == null || values[0].length() == 0) {
					values[0] = data;
				} else {
					StringBuilder sb = new StringBuilder(values[0]);
					sb.append(data);
					values[0] = sb.toString();
				}
				_parent.setAttribute(_parent.getElementName(), values);
			}
			// Cleared even when nothing was stored, so text is never credited to two elements.
			m_Offset = 0;
		}
	}
}
