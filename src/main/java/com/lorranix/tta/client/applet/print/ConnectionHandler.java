/*
 * Callback that receives each socket a ConnectionListener accepts, together with that listener.
 */
package com.lorranix.tta.client.applet.print;

import java.net.Socket;

public interface ConnectionHandler {
    void onConnection(ConnectionListener listener, Socket socket);
}
