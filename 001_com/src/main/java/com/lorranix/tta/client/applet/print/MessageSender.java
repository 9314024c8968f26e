package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.net.soap.LaunchDispatcher;
import com.lorranix.tta.client.applet.xml.AppletParameters;
import com.lorranix.tta.client.applet.xml.ErrorResult;
import com.lorranix.tta.client.applet.xml.MessageCallback;
import com.lorranix.tta.client.applet.xml.Packet;

/**
 * Replies to one received packet through the dispatcher. With a null dispatcher both send methods
 * do nothing.
 */
public class MessageSender {
    private LaunchDispatcher forwarder;
    private Packet session;
    private AppletParameters parameters;

    public MessageSender(LaunchDispatcher dispatcher, Packet pkt, AppletParameters reply) {
        forwarder = dispatcher;
        session = pkt;

        // The parameters that reply messages are built from.
        parameters = reply;
    }

    public final void sendResponse(MessageCallback response, String faultString) {
        if (forwarder != null) {
            forwarder.onResponse(session, response, faultString);
        }
    }

    public final void sendFault(ErrorResult fault, String faultString) {
        if (forwarder != null) {
            forwarder.onFault(session, fault, faultString);
        }
    }

    public final AppletParameters getParameters() {
        return parameters;
    }
}
