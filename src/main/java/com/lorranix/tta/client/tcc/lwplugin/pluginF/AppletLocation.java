/*
 * Pairs an applet with a URL in two public fields; the constructor only stores them.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import java.applet.Applet;
import java.net.URL;

class AppletLocation {
    public Applet applet;
    public URL url;

    public AppletLocation(Applet applet, URL url) {
        this.applet = applet;
        this.url = url;
    }
}
