package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.message.AppletParameters;
import com.lorranix.tta.client.applet.message.Packet;
import com.lorranix.tta.client.applet.protocol.launch.LaunchDispatcher;
import com.lorranix.tta.client.applet.protocol.launch.MessageWrapper;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

/**
 * Timed action. When the client's current timer fires, sends the
 * response for the message via the launch dispatcher.
 */
class DispatchAction implements TimerCallback {
    public DispatchAction(LaunchDispatcher parent, Packet xml, AppletParameters ael){
    	dispatcher = parent;
        element = ael;
        message = xml;
    }
    public void onTimerFired(TimerThread timer) {
        TccClient client = TccClient.getInstance();
        if (client.getTimer() == timer) {
            dispatcher.sendResponse(message, new MessageWrapper(element), client.getLaunchResponse());
        }
    }
    private LaunchDispatcher dispatcher;
    private Packet message;
    private AppletParameters element;
}
