/*
 * Timer callback that sends a SOAP reply through a LaunchDispatcher. The constructor keeps the
 * dispatcher, the request packet and its method call. When a timer fires, the reply is built from
 * the stored call and sent with the client's connection cookie.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

/**
 * Timed action. When the client's current timer fires, sends the
 * response for the message via the launch dispatcher.
 */
class DispatchAction implements TimerCallback {
    public DispatchAction(LaunchDispatcher dispatcher, SoapPostRequest packet, SoapMethodCall params){
    	this.dispatcher = dispatcher;
        element = params;
        message = packet;
    }
    public void onTimerFired(TimerThread timer) {
        TccClient client = TccClient.getInstance();
        // A timer that is no longer the client's current timer is ignored, so a replaced or stale
        // timer sends nothing.
        if (client.getTimer() == timer) {
            dispatcher.sendResponse(message, new SoapReplyMessage(element), client.getConnectionCookie());
        }
    }
    private LaunchDispatcher dispatcher;
    private SoapPostRequest message;
    private SoapMethodCall element;
}
