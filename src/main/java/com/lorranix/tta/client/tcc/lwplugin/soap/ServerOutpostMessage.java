/*
 * A SoapMethodCall whose constructor adds the xmlns:ns1 declaration bound to the server-outpost
 * URN to the element.
 */
package com.lorranix.tta.client.tcc.lwplugin.soap;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;

public class ServerOutpostMessage
  extends SoapMethodCall {

  public ServerOutpostMessage (String methodName) {
    super (methodName);
    this.putAttribute (MessageNames.XMLNS_NS1, MessageNames.SERVEROUTPOST_URN);
  }
  
}
