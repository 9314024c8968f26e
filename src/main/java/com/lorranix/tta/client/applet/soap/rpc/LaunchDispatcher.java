package com.lorranix.tta.client.applet.soap.rpc;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

/**
 * Sends the reply or the fault for a request received from the server. soId, when not null,
 * goes out as the SO-Id header.
 */
public interface LaunchDispatcher {
    void sendResponse(SoapPostRequest request, SoapResponse response, String soId);

    void sendFault(SoapPostRequest request, SoapFault fault, String soId);
}
