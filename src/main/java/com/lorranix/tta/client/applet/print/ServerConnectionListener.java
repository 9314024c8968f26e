/*
 * Callback for a ServerConnection session being opened, closed or changed.
 */
package com.lorranix.tta.client.applet.print;

public interface ServerConnectionListener {
    void onSessionOpened(ServerConnection session);
    void onSessionClosed(ServerConnection session);
    void onSessionChanged(ServerConnection session);
}
