/*
 * Receives the outcome for a request as either a SoapResponse or a SoapFault overload, together
 * with the original request and a soAddress string.
 */
package com.lorranix.tta.client.tcc.lwplugin.soap;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

public interface ResultHandler {
  public void dispatch(SoapPostRequest req, SoapResponse res, String soAddress);
  public void dispatch(SoapPostRequest req, SoapFault fault, String soAddress);
}
