/*
 * Declares eighteen callbacks named after the NS1_ operations from NS1_INIT through NS1_SET_STATE,
 * each taking the same three arguments: the ResultHandler to answer through, the SoapPostRequest
 * as received, and the SoapMethodCall parsed from its envelope. None returns a value, so an
 * implementation reports its outcome through one of the ResultHandler dispatch overloads, with a
 * SoapResponse or a SoapFault.
 */
package com.lorranix.tta.client.tcc.lwplugin.soap;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

public interface OperationHandler {

  /**
   * req keeps the HTTP-level message while call holds its parsed method element; a
   * SoapReplyMessage built from call gets a reply element named with the tta prefix in place of
   * ns1.
   */
  public void handleInit(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleClientCapabilities(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleWebserver(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleRequestLaunch(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleDoLaunch(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleCancelLaunch(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleStartCdm(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleDoCdm(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handlePrint(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handlePrintCancel(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleDoPrint(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleLogout(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleSecurity(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleRestartData(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleRestartEvent(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleReconnectData(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleDocument(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);
  public void handleSetState(ResultHandler resultHandler, SoapPostRequest req, SoapMethodCall call);

}
