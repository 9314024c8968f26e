/*
 * Sends a change-notify request that runs a filtered search under the connection path, optionally
 * carrying extra properties as an operation-properties object. The SearchSpec's critical flag
 * becomes the header's search-up byte, and its first attribute becomes the filter. A reply with
 * command 10 yields search results. A reply with command 11 yields a change event, whose old and
 * new objects go into entries for some event codes. Every constructor disables the request through
 * setEnabled(false).
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadChangeNotifyParamEvent;
import com.lorranix.tta.asad.AsadChangeNotifyParamRequest;
import com.lorranix.tta.asad.AsadChangeNotifyParamResponse;
import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.asad.AsadObjectHeader;
import com.lorranix.tta.asad.AsadSearchParamResponse;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.NameValue;
import com.lorranix.tta.asad.StringValue;

import java.util.Enumeration;
import java.util.Hashtable;

public class LdapSearchRequest extends Request {

    private SearchSpec spec;
    /**
     * Interest mask sent with the request; the constructors that take none use 8.
     */
    private int interest;
    /**
     * Subtree by default; 0, 1 and 2 are the values the three scope helpers write.
     */
    private int searchScope = 2;
    /**
     * Event code from the last command 11 reply, and 0 otherwise.
     */
    private int resultCode = 0;
    private Hashtable properties;


    public LdapSearchRequest(ObjectPath connectionPath, SearchSpec searchSpec) {
        this(connectionPath, searchSpec, 8);
    }


    public LdapSearchRequest(ObjectPath connectionPath, SearchSpec searchSpec, Hashtable properties) {
        this(connectionPath, searchSpec, 8);
        this.properties = properties;
    }


    public LdapSearchRequest(ObjectPath connectionPath, SearchSpec searchSpec, int interest) {
        super(10, connectionPath);
        spec = searchSpec;
        this.interest = interest;
        setEnabled(false);
    }


    public LdapSearchRequest(ObjectPath connectionPath, SearchSpec searchSpec, int interest, Hashtable properties) {
        super(10, connectionPath);
        spec = searchSpec;
        this.interest = interest;
        setEnabled(false);
        this.properties = properties;
    }


    public int getSearchScope() {
        return searchScope;
    }


    public void setSearchScope(int scope) {
        searchScope = scope;
    }


    public void useBaseScope() {
        searchScope = 0;
    }


    public void useOneLevel() {
        searchScope = 1;
    }


    public void useSubtree() {
        searchScope = 2;
    }


    /**
     * Each property becomes an attribute with one string value, locale 0 and syntax atom 1, inside
     * a header-only object named JNDIProperties whose serial, refresh, TTL and type are all 0. The
     * object is appended to the message's existing operation-properties list, whose length is then
     * reset and whose flag is set to 1. Nothing is written for a null or empty table, and values
     * must be Strings.
     */
    public void writeJndiProperties(AsadMessage msg) {
        if (properties != null) {
            Enumeration e = properties.keys();
            if (e.hasMoreElements()) {
                AsadObject obj = new AsadObject();
                AsadObjectHeader objHeader = new AsadObjectHeader();
                AsadAttribute attr;
                AsadListPacket vals;
                AsadValueEntry valueEntry;
                AsadListPacket jndiProperties;
                objHeader.setName(new NameValue("JNDIProperties"));
                objHeader.setSerial(0L);
                objHeader.setRefresh(0L);
                objHeader.setMinimumTtl(0L);
                objHeader.setMaximumTtl(0L);
                objHeader.setTypeAtom(0);
                obj.setHeader(objHeader);
                jndiProperties = new AsadListPacket(new AsadAttribute());
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String val = (String) properties.get(key);
                    attr = new AsadAttribute();
                    vals = new AsadListPacket(new AsadValueEntry());
                    valueEntry = new AsadValueEntry();
                    attr.setName(new StringValue(key));
                    attr.setValues(vals);
                    attr.setValuesLength(1);

                    valueEntry.setLocale(0);
                    valueEntry.setSyntaxAtom(1);
                    valueEntry.setValue(new StringValue(val));
                    vals.add(valueEntry);
                    jndiProperties.add(attr);
                }
                obj.setAttributes(jndiProperties);
                obj.setAttributesLength(jndiProperties.size());

                AsadListPacket packet = msg.getOperationProperties();
                packet.add(obj);
                if (jndiProperties.size() > 0) {
                    msg.setOperationProperties(packet);
                    msg.setOperationPropertiesLength(packet.size());
                    msg.setFlagOperationProperties((byte) 1);
                }
            }
        }
    }


    protected void writeHeader(AsadCommand command) {
        byte searchUp = spec.isCritical() ? (byte) 1 : (byte) 0;

        command.setSearchUp(searchUp);
        command.setPagedResults((byte) 0);
        command.setCancel((byte) 0);
    }


    /**
     * Notify level 2 and suggested refresh TTL 0 are fixed. Scope and interest come from this
     * request, and infoLevel is inherited from Request.
     */
    protected void writeBody(AsadMessage msg) {
        AsadChangeNotifyParamRequest req = new AsadChangeNotifyParamRequest();
        StringValue[] values;
        req.setName(new NameValue(connection.getPath()));
        req.setInfoLevel(infoLevel);

        req.setNotifyLevel(2);
        req.setScope(searchScope);
        req.setInterest(interest);
        req.setSuggestedRefreshTtl(0);

        AsadListPacket valueList = new AsadListPacket(new AsadValueEntry());
        // A null attribute array from the spec means match everything, with no search values.
        if ((values = spec.getAttributes()) == null) {
            req.setSearchSpec(new StringValue("(objectclass=*)"));
            req.setSearchValues(valueList);
            req.setSearchValuesLength(0);
        } else {
            // A null or empty first element also falls back to the match-all filter. Any later
            // elements are then dropped, so the values list stays empty.
            if (values[0] == null || values[0].getString().equals("")) {
                req.setSearchSpec(new StringValue("(objectclass=*)"));
            } else {
                req.setSearchSpec(values[0]);
                // Elements after the first are sent as search values. For example, with a spec
                // built from one query string, the filter is that query and the values length is
                // 0.
                for (int i = 1, l = values.length; i < l; i++) {
                    valueList.add(values[i]);
                }
            }
            req.setSearchValues(valueList);
            req.setSearchValuesLength(valueList.size());
        }

        req.setInfoLevel(infoLevel);

        msg.setParamLength(req.sizeInBytes());
        msg.setParam(req);

        // Properties are appended after the parameter is set, so they never count toward the
        // parameter length.
        writeJndiProperties(msg);
    }


    public int getResultCode() {
        return resultCode;
    }


    /**
     * Branches on the reply's command, not on status; attachReply has already replaced entries
     * with an empty Vector.
     */
    protected void parseResult() {
        resultCode = 0;

        switch (reply.getCommand().getCommand()) {
        case 10: {
            AsadSearchParamResponse rsp = new AsadChangeNotifyParamResponse(reply.getParam()).getSearchResults();
            // The entry count is read from the response's info-level field.
            entryCount = rsp.getInfoLevel();
            if (rsp.getObjectsLength() > 0) {
                Enumeration e = rsp.getObjects().elements();
                while (e.hasMoreElements()) {
                    entries.addElement((AsadObject) e.nextElement());
                }
            }
            break;
        }
        case 11: {
            AsadChangeNotifyParamEvent event = new AsadChangeNotifyParamEvent(reply.getParam());
            resultCode = event.getEvent();
            // Only event codes 1, 2 and 8 add objects; any other code is still kept in resultCode
            // but leaves entries empty. The old and new objects are each added only when their set
            // flag is positive, so entries may hold zero, one or two objects.
            switch (resultCode) {
            case 1:
            case 2:
            case 8: {
                if (event.getOldObjectSet() > 0) {
                    entries.addElement(event.getOldObject());
                }
                if (event.getNewObjectSet() > 0) {
                    entries.addElement(event.getNewObject());
                }
                break;
            }
            }
        }
        }
    }
}
