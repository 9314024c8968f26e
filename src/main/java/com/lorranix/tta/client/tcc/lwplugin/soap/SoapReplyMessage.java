package com.lorranix.tta.client.tcc.lwplugin.soap;

import com.lorranix.tta.client.tcc.lwplugin.parser.Node;
import com.lorranix.tta.client.tcc.lwplugin.parser.ParentElement;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapBoolean;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapInt;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapShort;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapString;

/**
 * Represents a SoapMessage response from a operation. This is
 * used to create `ta-server-outpost' SOAP responses.
 * @see SoapResponse
 * @see Node
 * @see ParentElement
 * 
 */
public final class SoapReplyMessage
  extends SoapResponse {
  
  public static final String XMLNS_TTA = "xmlns:tta";

  public static final String SOAP_REPLY_XSD =
    "http://xml.lorranix.com/2001/soapreply.xsd";
  
  private ParentElement body;
  
  /**
   * Construct a SOAP response.
   */
  public SoapReplyMessage (SoapMethodCall call) {
    super(call);
    setupBody (call.getName ());
  }
  
  /**
   * Construct a SOAP response.
   */
  public SoapReplyMessage (String methodName) {
    super(methodName);
    setupBody(methodName);
  }
  
  private void setupBody (String methodName) {
    putAttribute (MessageNames.XMLNS_NS1, MessageNames.SERVEROUTPOST_URN);
    putAttribute ("SOAP-ENV:encodingStyle",
        "http://schemas.xmlsoap.org/soap/encoding/");
    
    //The XML contained in the return value is in a different namespace than The SOAP response
    //namespace
    
    int colonPos;
    colonPos = methodName.indexOf(':');
    String responseName;
    if (colonPos >= 0) {
      // Replace the namespace with 'tta'
      String localName;
      localName = methodName.substring(colonPos);
      responseName = MessageNames.TTA + localName;
    } else {
      responseName = MessageNames.TTA + ':' + methodName;
    }
    // Create the XML body
    body = new ParentElement(responseName);
    body.putAttribute(MessageNames.XMLNS_TTA, SOAP_REPLY_XSD);
    setReturnValue(body);
  }
  
  
  /**
   * Adds a node to the response body. Convenience method.
   * @param node element to add as a body node to the response
   */
  public void addElement(Node node) {
    body.addNode(node);
  }
  
  /**
   * Adds a tag that contains a string to response body. For example
   * <tt>addString("result", "some-result")</tt> creates a XML
   * element <tt>"&lt;result&gt;some-result&lt;/result&gt;"</tt>
   * in the response. Conveniance method.
   * @param name tagname of the element
   * @param value value string that is to be placed inside this tag
   */
  public void addString(String name, String value) {
    body.addNode(new SoapString(value).toElement(name));
  }
  
  /**
   * Adds a tag that contains an integer to response body. For example
   * <tt>addInteger("result", new Integer(0))</tt> creates a XML
   * element <tt>"&lt;result&gt;0&lt;/result&gt;"</tt>
   * in the response. Conveniance method.
   * @param name tagname of the element
   * @param value value that is to be placed inside this tag
   */
  public void addInteger(String name, Integer value) {
    body.addNode(new SoapInt(value).toElement(name));
  }
  
  /**
   * Adds a tag that contains an short to response body. For example
   * <tt>addShort("result", new Short(0))</tt> creates a XML
   * element <tt>"&lt;result&gt;0&lt;/result&gt;"</tt>
   * in the response. Conveniance method.
   * @param name tagname of the element
   * @param value value that is to be placed inside this tag
   */
  public void addShort(String name, Short value) {
    body.addNode(new SoapShort(value).toElement(name));
  }
  
  /**
   * Adds a tag that contains an boolean value
   * to response body. For example
   * <tt>addBoolean("result", true)</tt> creates a XML
   * element <tt>"&lt;result&gt;true&lt;/result&gt;"</tt>
   * in the response. Convenience method.
   * @param name tagname of the element
   * @param value value that is to be placed inside this tag
   */
  public void addBoolean(String name, boolean value) {
    body.addNode(new SoapBoolean(value).toElement(name));
  }
}
