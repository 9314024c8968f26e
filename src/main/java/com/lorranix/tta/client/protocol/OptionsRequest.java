/*
 * Sends a modify request for the connection path, carrying the inherited attribute list and a
 * modify level from setOption, and reads back how many attributes succeeded. total is fixed when
 * the request is written and offset when the reply is parsed, so getRemaining means something only
 * after both. With 5 attributes sent and 3 succeeded, it returns 2.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadModifyParamRequest;
import com.lorranix.tta.asad.AsadModifyParamResponse;
import com.lorranix.tta.asad.NameValue;

public class OptionsRequest extends AttributedRequest {

    private int option = 0;
    private int total;
    private int offset;


    public OptionsRequest(ObjectPath connectionPath) {
        super(9, connectionPath);
    }


    /**
     * Values outside 0 to 4 are ignored silently, and the previous option is kept.
     */
    public void setOption(int opt) {
        switch (opt) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4: {
            option = opt;
            break;
        }
        default: {
            break;
        }
        }
    }


    public int getStatus() {
        return status;
    }


    public int getOffset() {
        return offset;
    }


    public int getTotal() {
        return total;
    }


    public int getRemaining() {
        return total - offset;
    }


    protected void writeBody(AsadMessage msg) {
        AsadModifyParamRequest modRequest = new AsadModifyParamRequest();
        modRequest.setName(new NameValue(connection.getPath()));
        modRequest.setModifyLevel(option);

        AsadListPacket packet = getAttributeList();
        modRequest.setAttributes(packet);
        total = packet.size();
        modRequest.setAttributesLength(total);
        msg.setParamLength(modRequest.sizeInBytes());
        msg.setParam(modRequest);
    }


    public void writeNothing(AsadMessage msg) {
    }


    /**
     * Decodes the reply for every status.
     */
    protected void parseResult() {
        AsadModifyParamResponse rsp = new AsadModifyParamResponse(reply.getParam());
        offset = rsp.getNumSucceeded();
    }
}
