package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.common.soap.SOAPCallException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.CDATAImpl;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility for putting together XML output for SOAP replies.
 * Elements are kept on a stack; every startElement should be matched
 * by an endElement. The total size of the reply is tracked and limited.
 */

public class XMLReply {

    public static final String NSNAME     = "tta";
    public static final String NSPREFIX   = NSNAME + ":";
    public static final String NSTYPE     = "xmlns:" + NSNAME;
    public static final String NSRAWVALUE = "http://xml.vendor.example/2001/soapreply.xsd";
    /**
     * The namespace URI in double quotes, for writing as an attribute value; NSRAWVALUE is the
     * unquoted form given to setNamespaceURI.
     */
    public static final String NSVALUE    = "\"" + NSRAWVALUE + "\"";
    public static final String PAD        = "  ";
    public static final String EOL        = "\n";

    public static final String TAG_ATTRIBUTE = "attr";
    public static final String TAG_OBJECT    = "obj";
    public static final String TAG_NAME      = "name";

    /**
     * Must be declared before the static block, which creates XMLReply instances whose
     * MessageContext needs this server.
     */
    static AxisServer         sm_server = new AxisServer ();
    MessageContext            m_ctx = new MessageContext(sm_server);
    boolean                   m_useStandardTags;
    Stack	              m_stack;
    boolean                   m_pretty;
    /**
     * A running count of characters (String.length), not encoded bytes. It only grows, since
     * endElement never subtracts.
     */
    private int               m_totalBytes;
    
    /* Upper limit on the size of a reply; exceeding it throws
     * a SOAPCallException of type Server.ResponseTooLarge.
     */ 
    public static final int	MAX_BYTES_ALLOWED = 3 * 1000000;

    /** class static initializer - measures the fixed overhead of each kind of output */
    static {
        // Measures the fixed markup around each kind of output by serializing samples and
        // subtracting the sample text lengths. Later size checks then add only content lengths
        // plus these constants.
        String test = "TEST";
        String value = "VALUE";
        // If measuring fails, the overheads stay 0 and only content lengths count toward the
        // limit.
        try {
            XMLReply standardReply = new XMLReply();
            standardReply.element(test, value);
            String standardReplyStr = standardReply.toString();
            // If the sample serializes to N characters, the overhead is N - 4 - 5, the lengths of
            // "TEST" and "VALUE".
            m_stdElemFixedLength = standardReplyStr.length() - test.length() - value.length();
            standardReply.attribute(test, value);
            // The attribute goes onto the root of the previous sample, so its overhead is the
            // growth in length minus the name and value.
            m_attrFixedLength = standardReply.toString().length() - test.length() - value.length() - standardReplyStr.length();
            XMLReply cdataReply = new XMLReply();
            cdataReply.cdata(test);
            m_cdataFixedLength = cdataReply.toString().length() - test.length();
            XMLReply startElemReply = new XMLReply();
            startElemReply.startElement(test);
            startElemReply.element(test, value);
            m_stdStartElemFixedLength = startElemReply.toString().length() - test.length() -  standardReplyStr.length();
            XMLReply startRespReply = new XMLReply();
            startRespReply.startResponse();
            startRespReply.element(test, value);
            m_startResponseFixedLength = startRespReply.toString().length() -  standardReplyStr.length();
            XMLReply nonStdTagReply = new XMLReply(false);
            nonStdTagReply.element(test, value);
            // Without standard tags the name appears in both the start and end tag, so it is
            // subtracted twice.
            m_nonStdFixedLength = nonStdTagReply.toString().length() -2*test.length() -  value.length();
        } catch (Exception e) {
            // should never happen
        }
    }
    /**
     * Empty constructor.
     */
    public XMLReply(){
	this(true);
    }

    public XMLReply(boolean useStandardTags) {
        // The declaration starts off, so samples and fragments serialize without one;
        // startResponse turns it on.
        m_ctx.setProperty("sendXsiTypes", "false");
        m_ctx.setProperty("sendXMLDeclaration", Boolean.FALSE);
	m_stack = new Stack();
	m_useStandardTags = useStandardTags;
    }

    /**
     * Write text to whatever tag you are inside.
     *
     * @param str text to write
     */
    public void write(String str) throws SOAPCallException {
	// A lone newline is dropped. The catch absorbs an empty stack; ResponseTooLarge from
	// checkTotalBytes is passed on.
	if (str.equals(EOL)) { return; }
	try {
	    ((MessageElement)m_stack.peek()).setObjectValue(str);
	    m_totalBytes += str.length();
	    checkTotalBytes();
	}
	catch (SOAPCallException sce) {
	    throw sce;
	}
	catch (Exception se) {
	    // errors are ignored
	}
    }

    /**
     * Add markup tags to actual markup in the XML
     *
     * @param str xml String to markup
     */
    public void markup(String str) throws SOAPCallException {
	try {
	    // Blank input adds nothing; a null string or markup that does not parse throws.
	    if (str.trim().length()==0) { return; }
	    // getBytes uses the platform default charset.
	    ByteArrayInputStream bis = new ByteArrayInputStream(str.getBytes());
	    Document d = XMLUtils.newDocument(new InputSource(bis));
	    Element e = d.getDocumentElement();
	    MessageElement nme = new MessageElement();
	    copyNode(nme, e);
	    // Counts the length of the input markup, not of the copied and reserialized tree. The
	    // limit is checked before the node is attached, as in element.
	    m_totalBytes += str.length();
	    checkTotalBytes();
	    addToResponse(nme, false);
	}
	catch (SOAPCallException sce) {
	    throw sce;
	}
	catch (Exception ex) {
	    throw new SOAPCallException(ex, "Cannot parse markup: " + ex.getMessage());
	}
    }

    /**
     * Add an attribute to the current tag.
     *
     * @param name    name of attribute
     * @param value   value of attribute
     */
    public void attribute(String name, String value) throws SOAPCallException {
	try {
	    ((MessageElement)m_stack.peek()).addAttribute ("", name, value);
	    // Bytes are counted only after the attribute is added; with an empty stack nothing is
	    // added or counted.
	    m_totalBytes += name.length()+value.length()+m_attrFixedLength;
	    checkTotalBytes();
	}
	catch (EmptyStackException ese) {}
    }

    /**
     * Start the response.
     */
    public void startResponse() {
        // Call this before any other output: the root is pushed without being attached to a
        // parent, and toString serializes only the bottom element.
        m_pretty = true;
        m_ctx.setProperty("sendXMLDeclaration", Boolean.TRUE); // Emit the XML declaration

        // Root element
        MessageElement m = new MessageElement();
	m.setName("response");
	m.setNamespaceURI(NSRAWVALUE);
	m.setPrefix(NSNAME);
	m_stack.push(m);
	m_totalBytes += m_startResponseFixedLength;
    }

    /**
     * End the response.
     */
    public void endResponse() {
	// Nothing to close: the root stays at the bottom of the stack and toString writes it with its
	// children.
	return;
    }

    /**
     * Write text to whatever tag you are inside.
     * Surround with a new tag identified by name.
     *
     * @param name name of tag to wrap with
     * @param strVal  value to add inside this new tag
     */
    public void element(String name, Object strVal) throws SOAPCallException {
	try {
	    MessageElement child = new MessageElement();
	    if (m_useStandardTags) {
		child.setName(TAG_ATTRIBUTE);
		child.addAttribute("", TAG_NAME, name);
		// strVal must not be null; the NullPointerException from toString is not covered by the
		// SOAPException catch.
		m_totalBytes += name.length()+strVal.toString().length()+m_stdElemFixedLength;
	    }
	    else {
		child.setName(name);
		m_totalBytes += 2*name.length()+strVal.toString().length()+m_nonStdFixedLength;
	    }
	    child.setObjectValue(strVal);
	    // The limit is checked before the child is attached, so an element that crosses it never
	    // enters the tree.
	    checkTotalBytes();
	    addToResponse(child, false);
	}
	catch (SOAPException se) {
	    // should never happen
	}
    }

    /**
     * Start a tag and push it onto the stack. With standard tags the
     * tag is named tagName and carries a name= attribute holding
     * elementName; otherwise the tag itself is named elementName.
     *
     * @param elementName value of the name attribute, or the tag name without standard tags
     * @param tagName tag name used with standard tags
     */
    protected void startElement(String elementName, String tagName) throws SOAPCallException {
	MessageElement m = new MessageElement();
	if (m_useStandardTags) {
	    m.setName(tagName);
	    m.addAttribute ("", TAG_NAME, elementName);
	    // The measured overhead already covers the end tag, so endElement adds nothing.
	    m_totalBytes += elementName.length()+m_stdStartElemFixedLength;
	}
	else {
	    m.setName(elementName);
	    m_totalBytes += 2*elementName.length()+m_nonStdFixedLength;
	}
	checkTotalBytes();
	addToResponse(m, true);
    }

    /**
     * Start a tag identified by name with the next value
     * as the value of the tag.  With standard tags the tag name
     * is generic and a name= attribute contains the actual
     * elementName.
     *
     * @param elementName tag name
     */
    public void startElement(String elementName) throws SOAPCallException {
	startElement(elementName, TAG_OBJECT);
    }

    /**
     * End the current tag.  Without standard tags, the stack is popped
     * until a tag with the given name has been removed.
     *
     * @param elementName tag name
     */
    public void endElement(String elementName) {
	try {
	    // The bottom element is never popped, so it stays available to toString.
	    if (m_stack.size()==1) { return; }
	    boolean ended = false;
	    while (m_stack.size() > 1 && !ended) {
		MessageElement m = (MessageElement)m_stack.pop();
		// With standard tags, one pop ends the current tag whatever the name.
		if (m_useStandardTags || m.getName().equals(elementName)) { ended = true; }
	    }
	}
	catch (EmptyStackException ese) {
	    // should never happen
	}
    }

    /**
     * Return the content as XML in a String.
     *
     * @return the output as XML, or an empty string on error
     */
    @Override
    public String toString() {
	try {
	    // Only the bottom element is written; an empty stack makes this throw, and "" is returned.
	    MessageElement m = (MessageElement)m_stack.firstElement();
	    Writer netWriter = new StringWriter();
	    SerializationContext netCTX = new SerializationContext(netWriter, m_ctx);
	    if (m_pretty) { netCTX.setPretty(true); }
	    m.output(netCTX);
	    String str = netWriter.toString();
	    return str;
	}
	catch (Exception e) {
	    return "";
	}
    }

    /**
     * Produce XML with a CDATA section, so that content such as HTML
     * is not parsed as markup.
     *
     * @param content HTML to include in CDATA section
     */
    public void cdata(String content) throws SOAPCallException {
	CDATAImpl cdata = new CDATAImpl(content);
	MessageElement m = new MessageElement(cdata);
	m_totalBytes += content.length()+m_cdataFixedLength;
	checkTotalBytes();
	addToResponse(m,false);
    }

    /**
     * Produce a tag with cdata.
     *
     * @param elementName tag to name the CDATA section with
     * @param content HTML to include in CDATA section
     */
    public void cdataElement(String elementName, String content) throws SOAPCallException {
	// Leaves the attr tag open on the stack; the caller closes it with endElement.
	startElement(elementName, TAG_ATTRIBUTE);
	cdata(content);
    }

    /**
     * Add a tag to the current response, and optionally to the stack.
     *
     * @param m the message element to add to the current document
     * @param push true if the message element should be added to the stack for further manipulation
     */
    protected void addToResponse(MessageElement m, boolean push) {
	try {
	    // The first element added to an empty stack becomes the root and is pushed whatever the
	    // value of push.
	    if (m_stack.empty()) { m_stack.push(m); return; }
	    else {
		((MessageElement)m_stack.peek()).addChildElement(m);
		if (push) { m_stack.push(m); }
	    }
	} catch (EmptyStackException ese) {
	} catch (SOAPException se) {}
    }

    /**
     * Recursively copy a DOM node, with its attributes and children,
     * into a message element.
     *
     * @param m the new, local node
     * @param e the node to copy
     */
    protected void copyNode (MessageElement m, Node e) {

      m.setPrefix(e.getPrefix());
      // getLocalName is null for nodes built without namespace support; the QName is then left
      // unset.
      if (e.getLocalName() != null) m.setQName(
					       new QName(e.getNamespaceURI(), e.getLocalName()));
      NamedNodeMap nnm = e.getAttributes();
      for (int nn = 0; nn < nnm.getLength(); nn++) {

	Node node = nnm.item(nn);
        if (node.getLocalName() != null) {
	  m.addAttribute(node.getPrefix(), (node.getNamespaceURI() != null)?node.getNamespaceURI():"", node.getLocalName(), node.getNodeValue());
        }
        else {
	  // Attributes without a local name fall back to their node name.
	  if (node.getNodeName() != null) {
	    m.addAttribute(node.getPrefix(), (node.getNamespaceURI() != null)?node.getNamespaceURI():"", node.getNodeName(), node.getNodeValue());
	  }
	}

      }
      NodeList nl = e.getChildNodes();
      for (int l=0; l < nl.getLength(); l++) {

	Node node = nl.item(l);
	// Character data children are wrapped as Text; every other child is copied recursively as an
	// element.
	if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.COMMENT_NODE) {
	  m.appendChild(new Text((CharacterData)node));
	}
	else {

	  MessageElement t = new MessageElement();
	  t.setName(node.getLocalName());
	  m.appendChild(t);
	  copyNode(t, node);

	}

      }
    }
    
    /**
     * Throws a SOAPCallException if the max allowable bytes has been exceeded
     */
    private void checkTotalBytes()	throws SOAPCallException
    {
	// Strictly greater: a total of exactly 3,000,000 is still allowed.
	if (m_totalBytes > MAX_BYTES_ALLOWED) {
	    throw new SOAPCallException("Server.ResponseTooLarge");
	}	
    }
    
    /**
     * These are set by the static block above and must stay without initializers: an initializer
     * here would run after the block and overwrite the measured value.
     */
    private static int m_stdElemFixedLength;
    private static int m_attrFixedLength;
    private static int m_cdataFixedLength;
    private static int m_stdStartElemFixedLength;
    private static int m_startResponseFixedLength;
    private static int m_nonStdFixedLength;
}
