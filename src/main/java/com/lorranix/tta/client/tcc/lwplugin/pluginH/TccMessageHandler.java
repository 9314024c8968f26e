package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

/**
 * Receives the messages forwarded from a connection to the TCC.
 */
public interface TccMessageHandler {

	/**
	 * The messages calling for a URL to be launched will 
	 * come from an identifiable source.
	 */
	public void onWebServer(SoapPostRequest source, SoapMethodCall url);


	/**
	 * The messages calling for TCC to launch a session will 
	 * come from an identifiable source.
	 */
	public void onDoLaunch(SoapPostRequest source, SoapMethodCall launch);

	
	/**
	 * Any other responses will also have an identifiable 
	 * originator.
	 */
	public void onResponse(HttpResponse originator, SoapResponse response);

}
