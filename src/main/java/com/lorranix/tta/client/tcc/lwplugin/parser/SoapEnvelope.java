package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;

/**
 * An SoapEnvelope is a specific type of Document, that also has a root element
 * called &lt;SOAP-ENV:Envelope&gt;, compliant with the SOAP 1.1 protocol,
 * this class provides a simple interface to adding children to the Body tag
 * in the envelope.
 */
public class SoapEnvelope extends Document 
{
	/**
	 * The SOAP-ENV:Envelope tag at the heart of the envelope
	 */
	public static final String ENVELOPE_TAG = "SOAP-ENV:Envelope";
	/**
	 * The SOAP-ENV:Body tag which holds all of the SOAP content
	 */
	public static final String BODY_TAG = "SOAP-ENV:Body";
	/**
	 * The SOAP-ENV:Fault tag which holds errors that apply to the SOAP 
	 * exchange
	 */
	public static final String FAULT_TAG = "SOAP-ENV:Fault";
	
	/**
	 * The encoding style attribute, used to determine how the values
	 * in the Body tag are encoded.
	 */
	public static final String ENCODING_STYLE_ATTR = "SOAP-ENV:encodingStyle";
	/**
	 * The namespace which is the default SOAP encoding style
	 */
	public static final String ENCODING_NS = 
		"http://schemas.xmlsoap.org/soap/encoding/";	
		/**
		 * the attribute namespace required to use a SOAP-ENV prefix string
		 */
	public static final String XMLNS_SOAP_ATTR = "xmlns:SOAP-ENV";
	/**
	 * The SOAP Envelope namespace URI
	 */
	public static final String ENVELOPE_NS = 
		"http://schemas.xmlsoap.org/soap/envelope/";
	
	/**
	 * The Body Element in this SOAP envelope
	 */
	private Element body;
		
	/**
	 * Constructs an empty SoapEnvelope document.
	 */
	public SoapEnvelope() 
	{
		// createEnvelope is static because the envelope must exist before super() runs, when no
		// instance method may be called.
		super(null, createEnvelope());
	}
	
	/**
	 * Constructs a SOAP Envelope from an existing Document, using the 
	 * prolog and root Node in the document.
	 */
	public SoapEnvelope(Document doc) 
	{
		this(doc.getProlog(), doc.getRoot());
	}
	
	/**
	 * Constructs a SOAP Envelope with the supplied prolog and root Element
	 */
	public SoapEnvelope(Node prolog, Element root) 
	{
		super(prolog, root);
	}
	
	/**
	 * Constructs the envelope for this SOAP document
	 */
	private static ParentElement createEnvelope() 
	{
		ParentElement env = new ParentElement(ENVELOPE_TAG);
		// This declares the SOAP-ENV prefix used by the envelope, body and fault tag names.
		env.putAttribute(XMLNS_SOAP_ATTR, ENVELOPE_NS);
		env.putAttribute("xmlns:xsi", "http://www.w3.org/1999/XMLSchema-instance");
		env.putAttribute("xmlns:xsd", "http://www.w3.org/1999/XMLSchema");
		// A new envelope always has an empty Body as its only child, which addBodyChild finds
		// later.
		env.addNode(new ParentElement(BODY_TAG));
		return env;
	}
	
	/**
	 * This method adds the child Node given, to the Body 
	 * Element of this Document if one was present. The child Node is added
	 * as a child of the Body Element, so that it is transmitted as part of
	 * the Soap Envelope as specified in the SOAP 1.1 specification
	 */
	public final void addBodyChild(Node child) 
	{
		if (body == null) 
		{
			// The Body is looked up once and cached. A failed lookup is retried on the next call.
			body = findElement(BODY_TAG);
		}
		// Without a Body that is a ParentElement, the child is dropped silently.
		if (body != null && body instanceof ParentElement) {
			((ParentElement)body).addNode(child);
		}
	}
	
	/**
	 * returns a Enumeration of all of the children of the body tag
	 * @return the children of the body Node, in an Enumeration, if there are
	 * no children or the body tag is missing, then an empty Enumeration is 
	 * returned.
	 */
	public Enumeration getBodyChildren() 
	{
		if (body == null) {
			body = findElement(BODY_TAG);
		}
		if (body != null && body instanceof NodeContainer) 
		{
			return ((NodeContainer)body).getNodes();
		}
		// This never returns null, so callers can loop without a check.
		return EmptyEnumeration.getInstance();
	}
	
	/**
	 * returns the Body Node for this Soap Envelope.
	 * @return the Body Node, otherwise null if not set.
	 */
	protected Element getBody() 
	{
		if (body == null) 
		{
			body = findElement(BODY_TAG);
		}
		return body;
	}
}
