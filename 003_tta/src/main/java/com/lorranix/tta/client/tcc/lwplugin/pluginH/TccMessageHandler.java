package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.soap.ConfigMessage;
import com.lorranix.tta.client.tcc.lwplugin.soap.RequestSource;
import com.lorranix.tta.client.tcc.lwplugin.soap.ResponseSource;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapResponse;

/**
 * Receives the messages forwarded from a connection to the TCC.
 */
public interface TccMessageHandler {

	/**
	 * The messages calling for a URL to be launched will 
	 * come from an identifiable source.
	 */
	public void onWebServer(RequestSource source, ConfigMessage url);


	/**
	 * The messages calling for TCC to launch a session will 
	 * come from an identifiable source.
	 */
	public void onDoLaunch(RequestSource source, ConfigMessage launch);

	
	/**
	 * Any other responses will also have an identifiable 
	 * originator.
	 */
	public void onResponse(ResponseSource originator, SoapResponse response);

}
