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
                           SoapPostRequest originalMessage,
                           SoapMethodCall errorElement);

    void onLaunchDone(HelperConnection channel,
                          SoapPostRequest requestMessage,
			                    SoapMethodCall requestElement);


    /**
     * Handle a protocol request arriving on the helper connection.
     *
     * @param channel the connection that received this request.
     * @param request the request.
     * @param callback where to send the response to the request.
     */

    void onRequestResult(HelperConnection channel,
        		       HttpResponse request, SoapResponse callback);


    void onAgedPasswordRequest(HelperConnection channel,
        	          SoapPostRequest cancelMessage,
		                  SoapMethodCall cancelElement);


    void onDisconnect(HelperConnection channel);
}
