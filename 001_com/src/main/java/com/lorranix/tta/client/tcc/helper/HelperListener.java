package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.tcc.protocol.AppletParameters;
import com.lorranix.tta.client.tcc.protocol.MessageCallback;
import com.lorranix.tta.client.tcc.protocol.Packet;
import com.lorranix.tta.client.tcc.protocol.ProtocolRequest;

/**
 * Listener handed to the TCC connection.
 */

public interface HelperListener {

    public void sendRequest(Packet packet,
                            AppletParameters params);

    public void sendRequestAsync(Packet packet,
                                 AppletParameters params);

    public void handleResponse(ProtocolRequest req,
                               MessageCallback cb);
}
