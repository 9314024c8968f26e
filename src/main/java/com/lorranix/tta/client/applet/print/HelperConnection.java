/*
 * Serves one socket connection from a TCC helper: readLoop reads SOAP RPC traffic on the thread
 * that calls run, and each recognised message is passed to the owning LaunchListener. The helper's
 * helperInit request sets its id and in-place flag. Its other requests report that a launch is
 * ready or has ended, or ask about an aged password. ns1:doLaunch responses go back to the
 * listener as request results. sendLaunch pushes a webserver launch with a URL and a frame to the
 * helper, and a read error reports the connection as disconnected.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.soap.ServerOutpostMessage;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import java.io.IOException;
import java.net.Socket;

public final class HelperConnection extends VaipConnection implements Runnable {
    public HelperConnection(LaunchListener parent, Socket socket) throws IOException {
        manager = parent;
        attachSocket(socket);
    }

    public boolean isInPlace() { return inPlace; }
    public String getInPlaceDescription() {
        return (inPlace)? "runs in-place apps": "doesn't run in-place apps";
    }
    public String getHelperId() { return helperId; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String id) { requestId = id; }

    /**
     * Wraps an ns1:webserver outpost message carrying url and frame in a SOAP POST request. A send
     * failure reaches the caller as an IOException.
     */
    public void sendLaunch(String url, String frame) throws IOException {
        SoapMethodCall launch = new ServerOutpostMessage("ns1:webserver");
        launch.putString("url", url);
        launch.putString("frame", frame);
        sendPacket(new SoapPostRequest(launch.toElement()));
    }

    protected void handleResponse(HttpResponse packet, SoapResponse response) {
        EventLogger.logInfo("Received SOAP RPC response: " + response.getName());
        // Only ns1:doLaunch responses are passed on; any other response is logged as unrecognised
        // and dropped.
        if (response.matchesName("ns1:doLaunch")) {
            manager.onRequestResult(this, packet, response);
        }
        else {
            EventLogger.logWarning("Unrecognised SOAP RPC response " + response.getName());
        }
    }
    /**
     * Faults sent by the helper are ignored.
     */
    protected void handleResponse(HttpResponse packet, SoapFault fault) {
    }

    protected void handleRequest(SoapPostRequest packet, SoapMethodCall params) {
        String operation = params.getName();

        EventLogger.logInfo("Received SOAP RPC request " + operation);

        // With no operation name or no manager, the request is dropped after the log line above.
        if (operation != null && manager != null) {
            if (operation.equals("ns1:helperInit")) {
                try {
                    // A missing parameter leaves the earlier value in place, and onConnectionOpened is
                    // called either way.
                    helperId = params.getString("helperid");
                } catch (NoSuchParameterException ex) {
                    // Do nothing.
                }
                try {
                    // Only the exact value "runs" marks the helper as in-place, and any other
                    // value clears the flag. A missing parameter leaves the flag as it was.
                    inPlace = params.getString("inplace").equals("runs");
                } catch (NoSuchParameterException ex) {
                    // Do nothing.
                }
                manager.onConnectionOpened(this, packet, params);
            }
            else if (operation.equals("ns1:helperLaunchReady")) {
                String reqId = null;
                try {
                    reqId = params.getString("helperrequestid");
                } catch (NoSuchParameterException ex) {
                    // Do nothing.
                }
                // A missing request id keeps the previous one, so the listener can see an id left
                // from an earlier launch.
                if (reqId != null) {
                    setRequestId(reqId);
                }
                manager.onLaunchReady(this, packet, params);
            }
            else if (operation.equals("ns1:helperLaunchTerminated")) {
                manager.onLaunchDone(this, packet, params);
            }
            else if (operation.equals("ns1:helperAgedPassword")) {
                manager.onAgedPasswordRequest(this, packet, params);
            }
            else {
                EventLogger.logWarning("Unrecognised SOAP RPC request " + operation);
            }
        }
    }

    /**
     * Tells the listener this connection is gone; with no listener, the read error is not
     * reported.
     */
    protected void onReadError() {
        if (manager != null) {
            manager.onDisconnect(this);
        }
    }

    public String toString() {
        // Before helperInit sets the id, this appends null and gives "TCC Helper null".
        return new StringBuffer("TCC Helper ").append(helperId).toString();
    }

    public void run() {
        readLoop();
    }

    private LaunchListener manager;
    private String helperId; ///< Returned by TCC Helpers to identify themselves
    private String requestId; ///< Identifier of the current TCC Helper request
    private boolean inPlace = false; ///< Does this TCC Helper run "in-place" applications?
}
