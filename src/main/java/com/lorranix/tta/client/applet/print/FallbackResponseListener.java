package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

/**
 * Passes responses and faults on to another dispatcher, filling in a missing SO-Id with the
 * client's id. With no downstream dispatcher, everything is dropped.
 */
class FallbackResponseListener implements LaunchDispatcher {
    private final TccClient client;
    private final LaunchDispatcher downstream;

    public FallbackResponseListener(TccClient source, LaunchDispatcher actual) {
        client = source;
        downstream = actual;
    }

    public void sendResponse(SoapPostRequest request, SoapResponse response, String soId) {
        if (downstream != null) {
            if (soId == null) {
                // Stays null when there is no client either.
                soId = (client == null)? null: client.getId();
            }
            downstream.sendResponse(request, response, soId);
        }
    }

    public void sendFault(SoapPostRequest request, SoapFault fault, String soId) {
        if (downstream != null) {
            if (soId == null) {
                // Same fallback as for responses.
                soId = (client == null)? null: client.getId();
            }
            downstream.sendFault(request, fault, soId);
        }
    }
}
