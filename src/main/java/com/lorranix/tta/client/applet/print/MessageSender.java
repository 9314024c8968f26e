/*
 * Keeps an incoming SOAP request and its parsed parameters so that a reply or fault can be sent
 * later through a LaunchDispatcher, with the original request passed along. Subclasses build their
 * replies from getParameters. With a null dispatcher, both send methods do nothing.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

public class MessageSender {
    private LaunchDispatcher dispatcher;
    private SoapPostRequest request;
    private SoapMethodCall parameters;

    public MessageSender(LaunchDispatcher dispatcher, SoapPostRequest packet, SoapMethodCall params) {
        this.dispatcher = dispatcher;
        request = packet;

        parameters = params;
    }

    /**
     * soId is passed through unchanged, so a null id reaches the dispatcher as null.
     */
    public final void sendResponse(SoapResponse response, String soId) {
        if (dispatcher != null) {
            dispatcher.sendResponse(request, response, soId);
        }
    }

    public final void sendFault(SoapFault fault, String soId) {
        if (dispatcher != null) {
            dispatcher.sendFault(request, fault, soId);
        }
    }

    public final SoapMethodCall getParameters() {
        return parameters;
    }
}
