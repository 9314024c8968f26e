package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.protocol.session.LaunchDispatcher;
import com.lorranix.tta.client.applet.message.AppletParameters;
import com.lorranix.tta.client.applet.message.Packet;
import com.lorranix.tta.client.platform.TimerThread;

/**
 * Timer thread named "TCC KeepAlive". It gives TimerThread a DispatchAction for the packet and
 * parameters, plus the interval.
 */
class KeepAliveTask extends TimerThread {
    
    public KeepAliveTask(LaunchDispatcher manager, Packet packet,
                         AppletParameters params, long interval) {

        super(new DispatchAction(manager, packet, params),
              interval, false, "TCC KeepAlive");
    }    
}
