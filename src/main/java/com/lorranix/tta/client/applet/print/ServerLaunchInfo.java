/*
 * Holds the parameters of one server launch request: load fills all of them from a SOAP call,
 * loadCookie fills the cookie alone, and clear resets them all.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;

public final class ServerLaunchInfo {
    private String connectionCookie;
    private String server;
    private int port;
    private String url;
    private String frame;
    private String helperId;

    /**
     * Fields are set in order, so if a read throws for a missing parameter, the fields before it
     * hold new values and the later ones keep their old values.
     */
    public void load(SoapMethodCall launchParams) {
        // Extract the launch parameters
        connectionCookie = launchParams.getString("connectioncookie");
        server = launchParams.getString("server");
        port = launchParams.getInt("port");
        url = launchParams.getString("url");
        frame = launchParams.getString("frame");
        helperId = launchParams.getString("helperid");
    }

    /**
     * Only the cookie changes; the server, port, URL, frame and helper id keep their earlier
     * values.
     */
    public void loadCookie(SoapMethodCall launchParams) {
        // Extract a single required parameter
        connectionCookie = launchParams.getString("connectioncookie");
    }

    public String getServer() {
        return server;
    }

    public String getConnectionCookie() {
        return connectionCookie;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    public String getFrame() {
        return frame;
    }

    public String getHelperId() {
        return helperId;
    }

    /**
     * The port resets to 0, since an int field can't be null.
     */
    public void clear() {
        connectionCookie = null;
        server = null;
        port = 0;
        url = null;
        frame = null;
        helperId = null;
    }
}
