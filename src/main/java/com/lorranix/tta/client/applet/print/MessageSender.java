package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

/**
 * Replies to one received packet through the dispatcher. With a null dispatcher both send methods
 * do nothing.
 */
public class MessageSender {
    private LaunchDispatcher forwarder;
    private SoapPostRequest session;
    private SoapMethodCall parameters;

    public MessageSender(LaunchDispatcher dispatcher, SoapPostRequest pkt, SoapMethodCall reply) {
        forwarder = dispatcher;
        session = pkt;

        // The parameters that reply messages are built from.
        parameters = reply;
    }

    public final void sendResponse(SoapResponse response, String faultString) {
        if (forwarder != null) {
            forwarder.sendResponse(session, response, faultString);
        }
    }

    public final void sendFault(SoapFault fault, String faultString) {
        if (forwarder != null) {
            forwarder.sendFault(session, fault, faultString);
        }
    }

    public final SoapMethodCall getParameters() {
        return parameters;
    }
}
