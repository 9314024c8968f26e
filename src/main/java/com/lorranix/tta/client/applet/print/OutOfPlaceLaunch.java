/*
 * Starts a session in a separate applet window rather than in the current page. launchOutOfPlace
 * builds a table of lowercase parameter keys from the request's session fields, then picks a frame
 * or a plain window through the subclass hook usesAppletLauncher. If debug tracing is on, it logs
 * the table with the cookie masked, then hands everything to the launcher together with the applet
 * class, size and local flag. Failures from the launch are logged and not thrown.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.applet3.AppletFrame;
import com.lorranix.tta.client.applet3.AppletLauncher;
import com.lorranix.tta.client.applet3.AppletWindow;
import com.lorranix.tta.client.platform.TextUtil;
import java.applet.Applet;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class OutOfPlaceLaunch extends AppLaunchRequest {

  public final void launchOutOfPlace(URL baseUrl, String proxyServer) {
    Hashtable props = new Hashtable();
    if (proxyServer != null) {
      // The key is lowercased, like every other key put into this table.
      props.put("ProxyServer".toLowerCase(), proxyServer);
    }
    // The transaction id is stored under both this key and "transactionid".
    props.put("helperrequestid", getTransactionId());
    fillLaunchParameters(props);

    AppletLauncher launcher;
    // Subclasses decide this: true gives an AppletFrame, and false gives an AppletWindow on a new,
    // empty AWT Frame.
    if (usesAppletLauncher()) {
      launcher = new AppletFrame();
    }
    else {
      launcher = new AppletWindow(new java.awt.Frame());
    }

		if ( (Log.getTraceFlags() & Log.DEBUG) != 0 ) {
                StringBuffer sb = new StringBuffer("");
                sb.append( "Out-of-place launch, " +
                           " code base " + baseUrl + '\n');

                Enumeration e = props.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    Object value = props.get(key);
                    // keep the session cookie out of the log
                    if ("scottasessioncookie".equals(key)) {
                        value = "****";
                    }
                    sb.append('\t');
                    sb.append(key);
                    sb.append(" = ");
                    sb.append(value);
                    sb.append('\n');
                }
                Log.log(Log.DEBUG, sb.toString());
		}

    try{
    // The applet class depends on the object class, the size is 0 when the request has no width or
    // height, and the local flag comes from the subclass.
    launcher.launch(null, getLauncherClassName(),
                    getAppDn(), props,
                    getWidth(), getHeight(),
                    isLocalLaunch(), baseUrl);
    }catch(Exception e){
        Log.logException(e);
    }
  }

  public static final String OUT_OF_PLACE_PARAM = "sooutofplaceapp";

  public static final boolean isOutOfPlace (Applet app) {
    // Any value of the parameter counts, including an empty string, and only its absence gives
    // false.
    if (app.getParameter(OUT_OF_PLACE_PARAM) == null) {
      return false;
    }
    return true;
  }

  protected abstract boolean usesAppletLauncher ();
  protected abstract boolean isLocalLaunch ();

  private String getLauncherClassName() {
    // Character and console applications get the font-based applet, and every other object class
    // gets the raster applet.
    if (isCharacterApplication()){
        return "com.lorranix.tta.client.font.TdeApplet";
    } else {
        return "com.lorranix.tta.client.raster.XdeApplet";
    }
  }


  /**
   * Put the out-of-place launch parameters into the given table.
   */
  private void fillLaunchParameters(Hashtable parms) {
      parms.put("scottasessionid", getSessionId());
      parms.put("scottasessionowner", getOwner());
      parms.put("scottasessioncookie", getCookie());
      parms.put("scottasessionexternaldnsname", getExternalDnsName());
      parms.put("scottasessionpeerdnsname", getPeerDnsName());
      // The one port is written under four keys, so a port of 1494 puts "1494" under port,
      // scottasessionport, asadport and stdport.
      parms.put("port", Integer.toString(getPort()));
      parms.put("scottasessionport", Integer.toString(getPort()));
      parms.put(OUT_OF_PLACE_PARAM, "true");
      parms.put("scottasessionappname".toLowerCase(), getAppName());
      parms.put("transactionid", getTransactionId());
      // launch aliases
      parms.put("ServerDNS".toLowerCase(), getExternalDnsName());
      parms.put("ConnectionHost".toLowerCase(), getExternalDnsName());
      parms.put("ASADPort".toLowerCase(), Integer.toString( getPort()));
      parms.put("StdPort".toLowerCase(), Integer.toString( getPort()));
      parms.put("TRAVERSE_FIREWALL".toLowerCase(), String.valueOf( false));
      parms.put("Objectxfn".toLowerCase(), TextUtil.urlEncode( getAppName()));
  }
}
