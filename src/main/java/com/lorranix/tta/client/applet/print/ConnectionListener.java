/*
 * Accepts incoming TCP connections on a port the operating system chooses and hands each socket to
 * a ConnectionHandler. The constructor binds the server socket, so getPort is valid at once and
 * can be advertised before run is started on its own thread. run loops on accept until accept
 * throws. Calling close from another thread makes the blocked accept fail, which ends the loop and
 * logs the exit.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.platform.AwtHelper;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener implements Runnable {

    public ConnectionListener(ConnectionHandler listener)
        throws IOException {

        // Attempt to enable the UniversalConnect privilege where the JVM
        // offers a way to do so.
        //
        Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
        // Any failure of the reflective call is ignored, and construction goes on to bind the
        // socket.
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null,
                                       new Object[] { "UniversalConnect" });
            } catch (Exception e) {
                // Not critical if the privilege can't be enabled.
            }
        }
        
        this.listener = listener;
        // Port 0 lets the system pick any free port; getPort reports which one.
        serverSocket = new ServerSocket(0);
    }

    public final int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                // Attempt to enable the UniversalConnect privilege
                // prior to accepting incoming connections.
                                
                Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
                if (enablePrivilege != null) {
                    try {
                        enablePrivilege.invoke(null,
                                               new Object[] { "UniversalConnect" });
                    } catch (Exception e) {
                        // Not critical if the privilege can't be enabled.
                    }
                }
                
                Log.log(Log.DEBUG,
                        "Listening for connections on " + getPort());
                Socket socket = serverSocket.accept();

                if (listener != null) {
                    // The handler also receives this listener, so it can read the port or close
                    // it. With a null handler, the socket is accepted and then ignored.
                    listener.onConnection(this, socket);
                }
            }
        } catch (EOFException e) {
            Log.log(1,
                    "EOFException while " +
                    "listening for incoming connections.  Probably expected.");
        } catch (Exception e) {
            Log.log("Caught the following while " +
                    "listening for incoming connections", e);
        }
        Log.log(Log.DEBUG, "Finished listening for browser connections on " +
                getPort());
    }

    /**
     * Failures on closing are swallowed, so a second call, or one on a socket that already failed,
     * returns quietly.
     */
    public void close() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
    }

    // Private.

    private ConnectionHandler listener;

    private ServerSocket serverSocket;

}
