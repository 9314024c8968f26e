package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.applet.util.Log;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class LaunchRequest {
	
  /**
   * var element The parameters of the received request.
   */
  private SoapMethodCall element;	

  /**
   * var message The full request. It is used again when the response
   * is sent.
   */
  private SoapPostRequest message;
  private LaunchDispatcher dispatcher;

  /**
   * var originalId The transaction ID from the unmodified message.
   */
  private String originalId;

  /**
   * Create the subclass of LaunchRequest that corresponds to the element's
   * tag and, for launches, its application placement, and fill it out.
   * Returns null if no subclass matches.
   */
  public static LaunchRequest fromElement
  (LaunchDispatcher disp, SoapPostRequest packet, SoapMethodCall params) {
    LaunchRequest req = null;

    if (params.getName().equals("ns1:requestLaunch") || params.getName().equals("ns1:doLaunch")) {
      try {
        String appPlace = params.getString("scottaapplicationplacement");

        if (appPlace.equals("scottatrylocalwindowsapplication")) {
          req = new LocalWindowsLaunch();
        }
        else if (appPlace.equals("mainbrowser")
                 || appPlace.equals("newbrowser")) {
          req = new HelperLaunch();
        }
        else if (appPlace.equals("localx")) {
          req = new LocalXLaunch();
        }
        else if (appPlace.equals("multiplewindows")) {
          req = new MultipleWindowsLaunch();
        }
        else if (appPlace.equals("kiosk")) {
          req = new KioskLaunch();
        }
        else if (appPlace.equals("awtwindow")) {
          req = new AwtWindowLaunch();
        }
      }
      catch (NoSuchParameterException pe) {
        // No application placement: no launch request is created.
      }
    }
    else if (params.getName().equals("ns1:doCdm")) {
      req = new CdmLaunch();
    } else if (params.getName().equals("ns1:doprint")) {
      req = new PrintLaunch();
    }

    if (req != null) {
      req.init(disp, packet, params);
    }
    return req;
  }


  /**
   * Create an AWT window launch from the dispatcher, message and element
   * of a helper launch.
   */
  public static OutOfPlaceLaunch fromHelper (HelperLaunch helper) {
    AwtWindowLaunch copy = new AwtWindowLaunch();
    ((LaunchRequest) copy).init(helper.getDispatcher(), helper.getMessage(), helper.getElement());
    return copy;
  }

  private void init(LaunchDispatcher disp, SoapPostRequest packet, SoapMethodCall params) {
    captureTransactionId(params);
    setMessage(packet);
    setDispatcher(disp);
  }

  /**
   * Query if the request has the session information needed to complete
   * the launch ourselves.
   */
  public final boolean hasSessionInfo() {
    if (	 element.hasParameter("scottasessionid")
	 && element.hasParameter("scottasessioncookie")
	 && element.hasParameter("scottasessionexternaldnsname")
	 && element.hasParameter("scottasessionport")
	 ) {
      return true;
    }
    return false;
  }

  /**
   * Take the given element (if not null) and remember the transaction ID
   * of the original request.
   */
  public final void captureTransactionId(SoapMethodCall newElement) {
    if (newElement != null) {
      element = newElement;
    }
    try {
      originalId = element.getString("transactionid");
      Log.log(Log.DEBUG, "Original message ID is " + originalId);
    }
    catch (NoSuchParameterException pe) {
      // Not there: the previous ID is kept.
      Log.log(Log.DEBUG, "Original message ID remains " + originalId);
    }
  }


  public void setDispatcher(LaunchDispatcher d) {
    dispatcher = d;
  }

  public LaunchDispatcher getDispatcher() {
    return dispatcher;
  }

  public void setMessage(SoapPostRequest m) {
    message = m;
  }

  public SoapPostRequest getMessage() {
    return message;
  }

  public final SoapMethodCall getElement() {
    return element;
  }

  public final String getAppName() {
    try {
      return getElement().getString("scottasessionappname");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final String getExternalDnsName() {
    try {
      return getElement().getString("scottasessionexternaldnsname");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final String getPeerDnsName() {
    try {
      return getElement().getString("scottasessionpeerdnsname");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final String getCookie() {
    try {
      return getElement().getString("scottasessioncookie");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final String getSessionId() {
    try {
      return getElement().getString("scottasessionid");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final int getPort() {
    try {
      return getElement().getInt("scottasessionport");
    }
    catch (NoSuchParameterException pe) {
      return 0;
    }
  }

  public final String getOwner() {
    try {
      return getElement().getString("scottasessionowner");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  /**
   * Set the proxyauth parameter of the request.
   *
   * @param s The proxyauth parameter; ignored if null.
   */
  public void setProxyAuth (String s) {
    if (s != null) {
      getElement().putString("proxyauth", s);
    }
  }


  /**
   * Set a transaction ID in the parameters of this launch request.
   */
  public void setTransactionId (String transactionId) {
    if (transactionId != null) {
      getElement().putString("transactionid", transactionId);
    }
  }

  public String getTransactionId () {
    try {
      return getElement().getString("transactionid");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  /**
   * Get the helper request ID - may be null.
   */
  public String getHelperRequestId() {
    try {
      return getElement().getString("helperrequestid");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  /**
   * Set the helper request ID.
   */
  public void setHelperRequestId (String helperRequestId) {
    if (helperRequestId != null) {
      getElement().putString("helperrequestid", helperRequestId);
    }
  }

  public void fillParameters(Hashtable parms) {
    Enumeration e = element.getParameterNames();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      parms.put(key, element.getParameter(key).getValue());
    }
  }

  public String getLaunchHostName() {
    try {
      return	getElement().getString("scottasessionlaunchhostname");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public String getOriginalId() {
    return originalId;
  }

  /**
   * Send the response for this request through the dispatcher. The launch
   * host name goes in as agedpassword and the message ID of the request
   * as transactionid.
   */
  public void sendResponse(String soId) {
    if ( element != null && dispatcher != null) {
      SoapReplyMessage reply = new SoapReplyMessage(element);
      String transactionId = message.getHeader("Message-Id");
      String launchHostName = getLaunchHostName();
      
      if (launchHostName != null) {
        reply.addString("agedpassword", launchHostName);
      }
	
      if (transactionId != null) {
        reply.addString("transactionid", transactionId);
      }
      dispatcher.sendResponse(message, reply, soId);
    }
  }
}
