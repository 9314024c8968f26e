package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

/**
 * Passes responses and faults on to another dispatcher, filling in a missing queue name with the
 * session's id. With no downstream dispatcher, everything is dropped.
 */
class FallbackResponseListener implements LaunchDispatcher {
    private final TccClient session;
    private final LaunchDispatcher downstream;

    public FallbackResponseListener(TccClient source, LaunchDispatcher actual) {
        session = source;
        downstream = actual;
    }

    public void sendResponse(SoapPostRequest p, SoapResponse r, String queueName) {
        if (downstream != null) {
            if (queueName == null) {
                // Stays null when there is no session either.
                queueName = (session == null)? null: session.getId();
            }
            downstream.sendResponse(p, r, queueName);
        }
    }

    public void sendFault(SoapPostRequest p, SoapFault e, String queueName) {
        if (downstream != null) {
            if (queueName == null) {
                // Same fallback as for responses.
                queueName = (session == null)? null: session.getId();
            }
            downstream.sendFault(p, e, queueName);
        }
    }
}
