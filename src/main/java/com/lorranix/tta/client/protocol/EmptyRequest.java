/*
 * Sends a type 2 request with no connection path and an empty parameter packet, and ignores
 * whatever reply comes back.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.AsadEmptyPacket;
import com.lorranix.tta.asad.AsadMessage;

public class EmptyRequest extends Request {

    public EmptyRequest() {
        super(2, null);
    }


    protected void parseResult() {
    }


    protected void writeBody(AsadMessage msg) {
        TvPacket request = new AsadEmptyPacket();
        msg.setParamLength(request.sizeInBytes());
        msg.setParam(request);
    }
}
