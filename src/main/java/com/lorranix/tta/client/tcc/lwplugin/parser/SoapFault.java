package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This represents a SOAP Fault that can occur in either the envelope or the
 * content.
 * A SOAP fault looks like: &lt;SOAP-ENV:Fault&gt;&lt;faultcode&gt;
 *MustUnderstand&lt;/faultcode&gt;&lt;faultstring&gt;
 * Soap header element not recognised&lt;/faultstring&gt;
 *&lt;/SOAP-ENV:Fault&gt;
 * 
 */

public class SoapFault extends SoapEnvelope 
{
	/**
	 * The tag name for the code that represents the fault
	 */
	public static final String FAULTCODE_NAME = "faultcode";
	 /**
	  * The tage name for the text that describes the fault in 
	  * human-readable text
	  */
	public static final String FAULTSTRING_NAME = "faultstring";
	/**
	 * The tag name for the actor that caused the fault
	 */
	public static final String FAULTACTOR_NAME = "faultactor";
	/**
	 * The tag name for the fault details, which is designed to be used
	 * to carry application Exception information, for example.
	 */
	public static final String FAULTDETAIL_NAME = "faultdetail";
	
	/**
	 * The Fault tag which contains the faultcode and its text
	 */
	private ParentElement fault;
	

	/**
	 * Creates an empty SOAP fault which just contains the SOAP Fault tag under
	 * the Body.
	 */
	public SoapFault() 
	{
		// The implicit SoapEnvelope() call has already built an envelope with an empty Body, so
		// the Fault tag becomes its only child.
		fault = new ParentElement(FAULT_TAG);
		addBodyChild(fault);
	}
	
	/**
	 * creates a Soap Fault Document by parsing an existing Document and
	 * looking for the constituent parts in it.
	 * @param prolog the prolog Node for this XML document
	 * @param root the SOAP-ENV:Envelope Element for this Soap Fault
	 */
	public SoapFault(Node prolog, Element root)
	{
		super(prolog, root);
		if (root instanceof ParentElement) 
		{
			// The search tests the root itself and then its descendants, taking the first match in
			// document order.
			fault = (ParentElement)(root.findElement(FAULT_TAG));
		}
		if (fault == null) {
			// A root that is not a ParentElement, or has no Fault tag, leaves fault null and is
			// rejected here. This lets every getter use fault without a null check.
			throw new MissingAttributeException("No non-empty " + FAULT_TAG
					+ " tag in " + root);
		}
	}
	
	/**
	 * Creates a Soap Fault and sets the faultcode and faultstring Elements
	 * in one operation.
	 * @param faultcode a type for this fault
	 * @param faultstring the description of the fault
	 */
	public SoapFault(String faultcode, String faultstring)
	{
		this();
		// On a fresh Fault these calls always add their elements, faultcode first and faultstring
		// second.
		setFaultCode(faultcode);
		setFaultString(faultstring);
	}
	
	/**
	 * creates a Soap Fault from an Exception. This constructor creates an
	 * empty Fault and sets the faultcode, faultstring and faultdetail from
	 * the Exception given. The StackTrace from the Exception is printed
	 * as the text of the faultdetail Element.
	 * @param faultcode the code which represents this type of Fault
	 * @param t the Exception that generated this fault
	 */
	public SoapFault(String faultcode, Exception t)
	{
		this();
		setFaultCode(faultcode);
		setFaultString(t.getMessage());
		// The stack trace is rendered to a string so it can become the text content of
		// faultdetail.
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		setFaultDetail(w.toString());
	}
	
	/**
	 * creates a Soap Fault by parsing a Document and looking for its
	 * contents in it.
	 * @param doc the Document representing this Soap Fault
	 */
	public SoapFault(Document doc)
	{
		super(doc);
		// Only the Body is searched. A Fault that is not a ParentElement is treated as absent.
		Element el = (getBody() == null) ? null : getBody().findElement(FAULT_TAG);
		if (el instanceof ParentElement)
		{
			fault = (ParentElement)el;
		}
		if (fault == null) {
			throw new MissingAttributeException("No non-empty " + FAULT_TAG
					+ " tag in " + doc);
		}
	}
		
	/**
	 * retrieves the code that identifies this Fault, or the empty String if
	 * not set.
	 */
	public final String getFaultCode()
	{
		// This returns the text of the first faultcode found anywhere under the Fault, in document
		// order.
		Node code = fault.findElement(FAULTCODE_NAME);
		return (code == null) ? "" : code.getValue(); 
	}

	/**
	 * retrieves the string that describes this Fault, or the empty String if
	 * not set.
	 */
	public final String getFaultString()
	{
		Node msg = fault.findElement(FAULTSTRING_NAME);
		return (msg == null) ? "" : msg.getValue();
	}

		/**
		 * retrieves the String that contains information about who was responsible
		 * for generating this fault.
		 */
		public final String getFaultActor()
		{
		Node who = fault.findElement(FAULTACTOR_NAME);
		return (who == null) ? "" : who.getValue();
		}
		
	/**
	 * gets the value of the faultdetail Element from this fault.
	 * @return the value of the faultdetail Element, or the empty String if
	 * not set.
	 */
	public final String getFaultDetail() 
	{
		Node det = fault.findElement(FAULTDETAIL_NAME);
		return (det == null) ? "" : det.getValue();
	}
	
	public final void setFaultCode(String code)
	{
		// Each setter adds its element only when none exists yet, so a second call keeps the first
		// value. The text goes through RawText validation, so it must not contain '<' or '&'.
		if (fault.findElement(FAULTCODE_NAME) == null)
		{
			fault.addNode(new ParentElement(FAULTCODE_NAME, code));
		}
	}
	
	public final void setFaultString(String str)
	{
		if (fault.findElement(FAULTSTRING_NAME) == null)
		{
			fault.addNode(new ParentElement(FAULTSTRING_NAME, str));
		}
	}
	
	public final void setFaultActor(String actor)
	{
		if (fault.findElement(FAULTACTOR_NAME) == null)
		{
			fault.addNode(new ParentElement(FAULTACTOR_NAME, actor));
		}
	}
	
	public final void setFaultDetail(String det) 
	{
		if (fault.findElement(FAULTDETAIL_NAME) == null)
		{
			// Escaped as text, so a detail such as a stack trace may hold '<' and '&'.
			ParentElement detail = new ParentElement(FAULTDETAIL_NAME);
			detail.addNode(new RawText(Node.escape(det), false));
			fault.addNode(detail);
		}
	}
}
