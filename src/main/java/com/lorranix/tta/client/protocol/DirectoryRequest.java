/*
 * Creates a named object of a given type under a parent path. The object's header carries the name
 * and type, with zero serial, refresh and TTL values, and its attributes come from the inherited
 * attribute list. On success the created object from the reply is added to entries.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.asad.AsadObjectHeader;
import com.lorranix.tta.asad.CreateParamRequest;
import com.lorranix.tta.asad.CreateParamResponse;
import com.lorranix.tta.asad.NameValue;

public class DirectoryRequest extends AttributedRequest {

    private int objectType;
    private String name;
    private ObjectPath baseDn;
    private byte rebind;


    public DirectoryRequest(ObjectPath parent, String nameComponent, int objectType) {
        this(parent, nameComponent, objectType, 0);
    }


    /**
     * The connection path is the quoted name alone with the object type, while baseDn keeps the
     * parent. rebind is cast to a byte, so only its low 8 bits are kept.
     */
    public DirectoryRequest(ObjectPath parent, String nameComponent, int objectType, int rebind) {
        super(6);
        this.objectType = objectType;
        name = nameComponent;
        this.rebind = (byte) rebind;
        connection = new ObjectPath(new String(ObjectPath.quote(name)), objectType);
        baseDn = new ObjectPath(parent);
    }


    protected void writeHeader(AsadCommand command) {
        command.setRebind(rebind);
        command.setShortResponseExpected((byte) 0);
    }


    protected void writeBody(AsadMessage msg) {
        CreateParamRequest request = new CreateParamRequest();
        request.setParent(new NameValue(baseDn.getPath()));

        AsadObject obj = new AsadObject();
        AsadObjectHeader objHeader = new AsadObjectHeader();
        objHeader.setName(new NameValue(name));
        objHeader.setSerial(0L);
        objHeader.setRefresh(0L);
        objHeader.setMinimumTtl(0L);
        objHeader.setMaximumTtl(0L);
        objHeader.setTypeAtom(objectType);
        obj.setHeader(objHeader);

        // Empty when no attributes were added.
        AsadListPacket packet = getAttributeList();
        obj.setAttributes(packet);
        obj.setAttributesLength(packet.size());
        request.setObject(obj);
        msg.setParamLength(request.sizeInBytes());
        msg.setParam(request);
    }


    protected void parseResult() {
        // Any other status leaves entries empty.
        if (status == 0) {
            CreateParamResponse response = new CreateParamResponse(reply.getParam());
            entries.addElement(response.getObject());
        }
    }
}
