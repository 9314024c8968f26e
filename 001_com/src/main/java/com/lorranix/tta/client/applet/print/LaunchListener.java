package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.message.AppletParameters;
import com.lorranix.tta.client.applet.message.MessageCallback;
import com.lorranix.tta.client.applet.message.Packet;
import com.lorranix.tta.client.applet.message.ProtocolRequest;

/**
 * Callback for launch events arriving on a helper connection.
 */
public interface LaunchListener {
    void handleLaunch(HelperConnection channel,
                      Packet requestMessage,
                      AppletParameters requestElement);
    
    void handleLaunchError(HelperConnection channel,
                           Packet originalMessage,
                           AppletParameters errorElement);

    void handleLaunchDone(HelperConnection channel,
                          Packet requestMessage,
			                    AppletParameters requestElement);


    /**
     * Handle a protocol request arriving on the helper connection.
     *
     * @param channel the connection that received this request.
     * @param request the request.
     * @param callback where to send the response to the request.
     */

    void handleRequest(HelperConnection channel,
        		       ProtocolRequest request, MessageCallback callback);


    void handleCancel(HelperConnection channel,
        	          Packet cancelMessage,
		                  AppletParameters cancelElement);


    void handleDisconnect(HelperConnection channel);
}
