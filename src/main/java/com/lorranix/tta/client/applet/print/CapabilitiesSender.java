/*
 * Answers a request with the client's capabilities once a job event arrives. The reply is built
 * from the original request's parameters, and the client's launch parameters are added to it as a
 * "cap" array element named clientcapabilities. It is then sent through the dispatcher under the
 * client's id.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapArray;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;

public final class CapabilitiesSender extends MessageSender implements JobCallback {
    public CapabilitiesSender(LaunchDispatcher dispatcher, SoapPostRequest packet, SoapMethodCall params) {
        super(dispatcher, packet, params);
    }

    public void onJobEvent(TccClient source) {
        SoapReplyMessage caps = new SoapReplyMessage(getParameters());
        caps.addElement(new SoapArray("cap", source.getLaunchParams()).toElement("clientcapabilities"));

        // Send the client capabilities back
        sendResponse(caps, source.getId());
    }
}
