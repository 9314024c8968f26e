package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.soap.AppletParameters;
import com.lorranix.tta.client.tcc.lwplugin.soap.PluginEvent;
import com.lorranix.tta.client.tcc.lwplugin.soap.PluginMessage;
import com.lorranix.tta.client.tcc.lwplugin.soap.PluginRequest;

/** A handler interface for SOAP-driven events. */
public interface SoapEventHandler
{	
    /** Handle a doLaunch request */
    public void handleDoLaunch(PluginRequest request, 
    		AppletParameters parameters);

    /** Handle a webserver request */
    public void handleWebServer(PluginRequest request, 
    		AppletParameters parameters);

    /** Handle a helper SOAP response. */
    public void handleHelperResponse(PluginMessage message,     
    		PluginEvent response);
}
