package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.net.soap.LaunchDispatcher;
import com.lorranix.tta.client.applet.net.soap.MessageWrapper;
import com.lorranix.tta.client.applet.xml.AppletParameters;
import com.lorranix.tta.client.applet.xml.MessageBuilder;
import com.lorranix.tta.client.applet.xml.Packet;

public final class CapabilitiesSender extends MessageSender implements JobCallback {
    public CapabilitiesSender(LaunchDispatcher dispatcher, Packet pkt, AppletParameters reply) {
        super(dispatcher, pkt, reply);
    }

    /**
     * Replies with the client capabilities, built from the source's launch parameters as a
     * "clientcapabilities" element. The source's id goes as the reply's string argument.
     */
    public void onJobEvent(TccClient source) {
        MessageWrapper caps = new MessageWrapper(getParameters());
        caps.addContent(new MessageBuilder("cap", source.getLaunchParams()).toElement("clientcapabilities"));

        // Send the client capabilities back
        sendResponse(caps, source.getId());
    }
}
