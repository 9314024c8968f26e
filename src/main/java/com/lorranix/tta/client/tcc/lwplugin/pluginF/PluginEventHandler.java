/*
 * Declares three callbacks for parsed SOAP traffic. A notice pairs an HTTP response with its SOAP
 * body, while a command or launch request pairs a POST request with its method call. TCCHelper
 * implements all three but acts only on commands.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;

public interface PluginEventHandler {
    public void handleNotice(HttpResponse resp, SoapResponse soap);

    public void handleCommand(SoapPostRequest req, SoapMethodCall call);

    public void handleDoLaunch(SoapPostRequest req, SoapMethodCall call);
}
