package com.lorranix.tta.client.tcc.lwplugin.plugin;

import java.applet.Applet;
import java.net.URL;

/**
 * A class to package up an AppletContext request.
 *
 */
class AppletRequest {
    /**
     * Both fields are public and mutable; DocumentShowQueue reads them when it services the
     * request.
     */
    public Applet applet;
    public URL url;

    /**
     * Constructor.
     * @param applet The applet making the request.
     * @param url The URL resolved by the applet.
     */
    public AppletRequest(Applet applet, URL url) {
        this.applet = applet;
        this.url = url;
    }
}
