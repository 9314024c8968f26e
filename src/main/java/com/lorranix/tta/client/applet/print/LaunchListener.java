package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;

/**
 * Callback for launch events arriving on a helper connection.
 */
public interface LaunchListener {
    void onConnectionOpened(HelperConnection channel,
                      SoapPostRequest requestMessage,
                      SoapMethodCall requestElement);
    
    void onLaunchReady(HelperConnection channel,
                           SoapPostRequest requestMessage,
                           SoapMethodCall requestElement);

    void onLaunchDone(HelperConnection channel,
                          SoapPostRequest requestMessage,
			                    SoapMethodCall requestElement);


    /**
     * Handle a response arriving on the helper connection.
     *
     * @param channel the connection that received this response.
     * @param response the response packet.
     * @param result the SOAP response it carries.
     */

    void onRequestResult(HelperConnection channel,
        		       HttpResponse response, SoapResponse result);


    void onAgedPasswordRequest(HelperConnection channel,
        	          SoapPostRequest requestMessage,
		                  SoapMethodCall requestElement);


    void onDisconnect(HelperConnection channel);
}
