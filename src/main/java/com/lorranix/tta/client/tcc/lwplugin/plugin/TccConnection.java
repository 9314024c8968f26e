/*
 * Opens a socket to the given port on the loopback address and turns SOAP messages on it into
 * SoapEventHandler calls, chosen by method name. The constructor attaches the socket before it
 * stores the handler, and run, from Runnable, hands control to the inherited readLoop.
 * handleRequest routes webserver and doLaunch calls, handleResponse routes helperAgedPassword
 * replies, and the fault and read-error hooks do nothing.
 */
package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.support.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The TCC connection to the lightweight plugin.
 *
 */
public final class TccConnection extends VaipConnection implements Runnable {
    private SoapEventHandler handler;
	
    /**
     * Open a TCC connection on the specified loopback port.
     * @param handle The handler for SOAP-driven events on this connection. 
     * @param port The port for this connection.
     */
    public TccConnection(SoapEventHandler handle, int port) throws IOException {
        // InetAddress.getByName(null) gives the loopback address. An UnknownHostException is
        // swallowed, which leaves no socket attached and the handler null, so every later callback
        // returns early. An IOException from the socket still propagates to the caller.
        try {
            // Force this connection to go via loopback IP.
            InetAddress addr = InetAddress.getByName(null);
            Socket socket = new Socket(addr, port);
            attachSocket(socket);
            this.handler = handle;
        }
        catch (UnknownHostException ex) {
        }
    }

    @Override
    protected void handleResponse(HttpResponse message, SoapFault response) {
    }

    @Override
    protected void handleResponse(HttpResponse response, SoapResponse event) {
        if (this.handler == null) {
            DebugLog.debug("No handle for SOAP response " + event.getName());
            return;
        }
        // Only the helperAgedPassword response is forwarded; any other name is logged as a warning
        // and dropped.
        if (event.matchesName("ns1:helperAgedPassword")) {
            DebugLog.debug("Received response for ns1:helperAgedPassword");
            this.handler.handleHelperResponse(response, event);
        }
        else {
            DebugLog.warn("Unrecognised response " + event.getName());
        }
    }

    @Override
    protected void handleRequest(SoapPostRequest message, SoapMethodCall params) {
        String action = params.getName();
        DebugLog.debug("Received SOAP RPC request " + action);
        // A null name or a missing handler drops the request after the debug line above.
        if (action == null || this.handler == null) {
            return;
        }
        // Names must match exactly, ns1 prefix included, so any other spelling reaches the warning
        // branch.
        if (action.equals("ns1:webserver")) {
            this.handler.handleWebServer(message, params);
        }
        else if (action.equals("ns1:doLaunch")) {
            this.handler.handleDoLaunch(message, params);
        }
        else {
            DebugLog.warn("Unrecognised response " + action);
        }
    }

    @Override
    protected void onReadError() {
    }
    
    @Override
    public String toString() {
        return "TCC Connection";
    }

    /**
     * Process incoming messages on this connection.
     */
    public void run() {
        readLoop();
    }
}
