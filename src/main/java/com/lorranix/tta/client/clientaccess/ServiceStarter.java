/*
 * Implemented by classes the loader runs; start receives the applet and stream pair.
 */
package com.lorranix.tta.client.clientaccess;

import com.lorranix.tta.client.appletsF.IClientAccessServer;

import java.applet.Applet;

public interface ServiceStarter {
    public void start(Applet applet, IClientAccessServer server);
}
