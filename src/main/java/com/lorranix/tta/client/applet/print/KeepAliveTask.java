/*
 * A timer thread named "TCC KeepAlive" whose work is a DispatchAction built from the dispatcher,
 * the SOAP request packet and its call parameters. The interval and a false flag go unchanged to
 * TimerThread.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.platform.TimerThread;

class KeepAliveTask extends TimerThread {
    
    public KeepAliveTask(LaunchDispatcher dispatcher, SoapPostRequest packet,
                         SoapMethodCall params, long interval) {

        super(new DispatchAction(dispatcher, packet, params),
              interval, false, "TCC KeepAlive");
    }    
}
