package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

/** A handler interface for SOAP-driven events. */
public interface SoapEventHandler
{	
    /** Handle a doLaunch request */
    public void handleDoLaunch(SoapPostRequest request, 
    		SoapMethodCall parameters);

    /** Handle a webserver request */
    public void handleWebServer(SoapPostRequest request, 
    		SoapMethodCall parameters);

    /** Handle a helper SOAP response. */
    public void handleHelperResponse(HttpResponse message,     
    		SoapResponse response);
}
