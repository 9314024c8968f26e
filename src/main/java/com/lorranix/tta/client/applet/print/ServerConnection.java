/*
 * Holds one SOAP session with the server and runs it on its own thread. run() calls connect(),
 * which retries opening a routed socket and then lets readLoop() take over. SOAP calls passed to
 * handleRequest are routed by method name to the RequestHandler, which answers through
 * sendResponse or sendFault. Both go through sendSoap, which tags the reply with the request's
 * Message-Id and an optional SO-Id. The ServerConnectionListener hears of a session opened after a
 * connect, closed when all attempts fail, and changed on a read error. Other threads may call
 * disconnect() or detach(), so the stopped flag and the callback field are shared state.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.applet.soap.rpc.RequestHandler;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.platform.AwtHelper;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

public final class ServerConnection extends VaipConnection implements Runnable, LaunchDispatcher {

    /**
     * detach() sets this to null. Each use first copies it into a local, so a detach between the
     * null check and the call cannot cause a NullPointerException.
     */
    private ServerConnectionListener callback;
    private RequestHandler handler;
    private String server;
    private int port;
    private URL url;
    private boolean secure;

    /**
     * Number of connect attempts; zero or less skips the loop, so connect() fails at once and
     * reports onSessionClosed unless stopped.
     */
    private int maxAttempts;
    /**
     * Milliseconds slept after each failed attempt, including the last one.
     */
    private int retryDelay;
    /**
     * Volatile because disconnect() sets it from another thread while connect() checks it between
     * and after attempts.
     */
    private volatile boolean stopped;

    public ServerConnection(ServerConnectionListener callback, RequestHandler handler,
                            String server, int port, URL url, boolean secure) {
        // Defaults to one attempt with no delay between attempts.
        this(callback, handler, server, port, url, secure, 1, 0);
    }

    public ServerConnection(ServerConnectionListener callback, RequestHandler handler,
                            String server, int port, URL url, boolean secure,
                            int maxAttempts, int retryDelay) {
        super();

        // Only a null server and port 0 are rejected; a negative port, a null url or a null
        // handler pass.
        if (server == null) {
            throw new IllegalArgumentException("Can't have a null server");
        }

        if (port == 0) {
            throw new IllegalArgumentException("Can't have a port of 0");
        }

        this.handler = handler;
        this.callback = callback;
        this.server = server;
        this.port = port;        
        this.url = url;
        this.secure = secure;

        this.maxAttempts = maxAttempts;
        this.retryDelay = retryDelay;
    }

    /**
     * Only stops listener notifications; the connection itself is not closed here.
     */
    public void detach() {
        callback = null;
    }

    /**
     * Also ends a connect still retrying: no further attempt is made and nothing is reported.
     */
    public void disconnect() {
        // The flag is set before super.disconnect(). A connect() that attaches a socket after this
        // point sees the flag at its check after attaching and closes that socket itself.
        stopped = true;
        super.disconnect();
    }

    public void sendSoap(HttpResponse response,
                         HttpMessage request,
                         String soId) throws java.io.IOException {
        // Copies the request's Message-Id onto the response when the request has one, and sets
        // SO-Id only for a non-null soId. An IOException from sendPacket goes to the caller.
        String msgid = request.getHeader("Message-Id");
        if(msgid != null) {
            response.setHeader("Message-Id", msgid);
        }
        if(soId != null) {
            response.setHeader("SO-Id", soId);            
        }
        sendPacket(response);
    }

    private boolean connect() {
        // If AwtHelper offers a static enable-privilege method, it is called reflectively to ask
        // for UniversalConnect. Any failure is ignored, and the connection is still attempted.
        Method privilegeMethod = AwtHelper.getEnablePrivilegeMethod();        
        if (privilegeMethod != null) {
            try {
                Object[] args = new Object[] { "UniversalConnect" };
                privilegeMethod.invoke(null, args);
            } catch (Exception e) {
                // ignore...
            }
        }

        // Any exception from opening the socket, attaching it or onSessionOpened counts as a
        // failed attempt and is followed by a sleep. For example, maxAttempts 3 with retryDelay
        // 2000 makes up to three tries, with 2 s of sleep after each failure, so about 6 s of
        // waiting before failure is reported.
        for(int i = 0; (i < maxAttempts) && !stopped; i++) {
            try {
                
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.log(
                            new StringBuffer("Connecting to ").append(server)
                            .append(":").append(port)
                            .append("Atempt ").append(i + 0).append("/")
                            .append(maxAttempts).toString());
                }
                
                attachSocket(RoutedSocket.openSocket(server, port, url, this.secure));
                // A disconnect that arrived while the socket was opening: close the new socket and
                // report nothing to the listener.
                if (stopped) {
                    closeConnection();
                    return false;
                }

                if (Log.isEnabled(Log.DEBUG)) {
                    Log.log(new StringBuffer("Connected")
                            .append("to ").append(server).append(":")
                            .append(port).toString());
                }
                
                // onSessionOpened runs on this thread before readLoop() starts, so the listener
                // sees the open connection first.
                ServerConnectionListener listener = callback;
                if (listener != null) {
                    listener.onSessionOpened(this);
                }
                return true;
            } catch (Exception e) {
                try {
                    // An interrupt is swallowed and the loop moves on to the next attempt.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        if (Log.isEnabled(Log.ERROR)) {
            Log.error(new StringBuffer("Failed to connect")
                        .append(" to ").append(server).append(":")
                        .append(port).toString());
        }
        
        // Reached when every attempt failed or stopped was set; the error is logged either way,
        // but only the first case is reported to the listener.
        ServerConnectionListener listener = callback;
        if ((listener != null) && !stopped) {
            listener.onSessionClosed(this);
        }
        return false;
    }

    /**
     * Normal SOAP responses from the server are ignored; only faults are acted on.
     */
    protected void handleResponse(HttpResponse response, SoapResponse responder) {
        // NOP
    }

    protected void handleResponse(HttpResponse response, SoapFault error) {

        String faultCode = error.getFaultCode();
        String faultString = error.getFaultString();
        
        StringBuffer displayMsg = new StringBuffer("A SOAP fault was received from the server");
        StringBuffer messageLogStringBuf = new StringBuffer("SOAP fault from server");        
        // The log text carries whichever of code and string are present. For example, code
        // "Client" with string "Bad" logs "SOAP fault from server: Client - Bad"; if both are
        // null, only the prefix is logged.
        if (faultCode != null) {
            if (faultString != null) {
                messageLogStringBuf.append(": ");
                messageLogStringBuf.append(faultCode);
                messageLogStringBuf.append(" - ");
                messageLogStringBuf.append(faultString);
                
                displayMsg.append(": ");
                displayMsg.append(faultString);
            } else {
                messageLogStringBuf.append(": ");
                messageLogStringBuf.append(faultCode);

                displayMsg.append(": ");
                displayMsg.append(faultCode);
            }            
        } else if (faultString != null) {
            messageLogStringBuf.append(": ");
            messageLogStringBuf.append(faultString);

            displayMsg.append(": ");
            displayMsg.append(faultString);
        }
        EventLogger.logError(messageLogStringBuf.toString());
    }

    protected void handleRequest(SoapPostRequest packet, SoapMethodCall params) {
        String name = params.getName();

        // Logged before the null check, so a call without a name is logged as null and then
        // dropped.
        EventLogger.logInfo(new StringBuffer("Received SOAP request (")
                        .append(name).append(") from server").toString());
        if (name == null) {
            return;
        }

        // Names must match exactly, including the ns1: prefix; any other prefix falls through to
        // the warning at the end.
        if (name.equals("ns1:keepAlive")) {
            handler.onKeepAlive(this, packet, params);

        } else if (name.equals("ns1:clientCapabilities")) {
            handler.onClientCapabilities(this, packet, params);

        } else if (name.equals("ns1:webserver")) {
            handler.onWebserver(this, packet, params);

        } else if (name.equals("ns1:requestLaunch")) {
            handler.onRequestLaunch(this, packet, params);

        } else if (name.equals("ns1:doLaunch")) {
            handler.onDoLaunch(this, packet, params);

        } else if (name.equals("ns1:cancelLaunch")) {
            handler.onCancelLaunch(this, packet, params);

        } else if (name.equals("ns1:startCdm")) {
            handler.onStartCdm(this, packet, params);

        } else if (name.equals("ns1:doCdm")) {
            handler.onDoCdm(this, packet, params);

        } else if (name.equals("ns1:print")) {
            handler.onPrint(this, packet, params);

        } else if (name.equals("ns1:doprint")) {
            handler.onDoPrint(this, packet, params);

        } else if (name.equals("ns1:logout")) {
            handler.onLogout(this, packet, params);

        } else if (name.equals("ns1:security")) {
            handler.onSecurity(this, packet, params);

        } else if (name.equals("ns1:restartData")) {
            handler.onRestartData(this, packet, params);

        } else if (name.equals("ns1:restartEvent")) {
            handler.onRestartEvent(this, packet, params);

        } else if (name.equals("ns1:reconnectData")) {
            handler.onReconnectData(this, packet, params);

        } else if (name.equals("ns1:setState")) {
            handler.onSetState(this, packet, params);

        } else if (name.equals("ns1:getState")) {
            handler.onGetState(this, packet, params);

        } else if (name.equals("ns1:userinfo")) {
            handler.onUserInfo(this, packet, params);

        } else if (name.equals("ns1:token") || name.equals("ns1:document")) {
            /*
             *  These methods are silently ignored.
             */
        } else {
            EventLogger.logWarning(new StringBuffer("Can't handle SOAP RPC method ").append(params).toString());
        }
    }

    public String toString() {
        return "Server Connection";
    }

    protected void onReadError() {
        // Forwards a read error to the listener as onSessionChanged, if one is still attached.
        ServerConnectionListener listener = callback;
        if (listener != null) {
            listener.onSessionChanged(this);
        }
    }

    /**
     * readLoop() runs only after a successful connect. Exceptions from either step are logged, and
     * the thread then ends.
     */
    public void run () {
        try {
            if (connect()) {
                readLoop();
            }
        } catch (Exception e) {
            Log.error("Caught the following while connecting/connected to the Lorranix server", e);            
        }
    }

    public void sendResponse(SoapPostRequest packet, SoapResponse responder, String soId) {
        // A send failure is only printed to standard error; the caller is not told.
        HttpResponse messageToSend =
                new HttpResponse(responder.toElement());

        EventLogger.logInfo(new StringBuffer("Sending SOAP request (")
                        .append(responder.getName()).append(") to server").toString());

        try {
            sendSoap(messageToSend, packet, soId);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void sendFault(SoapPostRequest packet, SoapFault error, String soId) {
        // Unlike sendResponse, this writes no info entry to the event log.
        HttpResponse messageToSend = new HttpResponse(error);
        try {
            sendSoap(messageToSend, packet, soId);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

}
