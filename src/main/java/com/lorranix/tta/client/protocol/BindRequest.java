/*
 * Builds a login parameter request from a principal name, a credential and a list of
 * disambiguation attributes, then reads the server's reply. The first constructor uses credential
 * type 1 and attaches a system-name attribute; the no-argument one sends an empty name and
 * credential with type 3. writeBody passes type 1 credentials through TextUtil.xorBytes before
 * sending. When the reply status is 13, parseResult keeps the reply's disambiguation list, and
 * getBindName and getCredentialValue then read its first attribute.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadLoginParamResponse;
import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.LoginParamRequest;
import com.lorranix.tta.asad.NameValue;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.client.platform.TextUtil;

import java.util.Enumeration;

/**
 * BindRequest represents a login request carrying a name, a credential and disambiguation attributes.
 */
public final class BindRequest extends Request {

    private String dn;
    private int authMethod;
    private BinaryValue credentials;
    private AsadListPacket attrList;
    private AsadListPacket bindResults;
    private AsadLoginParamResponse bindReply;


    public BindRequest(String principal, String credential, String systemName) {
        super(1);
        // The connection path is built from the principal with object type 1002, not taken from a
        // caller-supplied path.
        connection = new ObjectPath(principal, 1002);
        dn = principal;
        credentials = new BinaryValue(BinaryValue.toUtf8Bytes(credential));
        authMethod = 1;
        setPassword(systemName);
    }


    public BindRequest() {
        super(1, new ObjectPath("", 0));
        dn = "";
        credentials = new BinaryValue("");
        authMethod = 3;
    }


    /**
     * Clears all state and sets type 3; it returns null rather than this, so calls can't be
     * chained on the result.
     */
    public final BindRequest reset() {
        dn = null;
        credentials = null;
        authMethod = 3;
        attrList = null;
        bindResults = null;
        bindReply = null;
        return null;
    }


    /**
     * Returns the first value of the first disambiguation attribute as a string. It returns null
     * when there are no results, no attributes or no values; missing pieces surface as a
     * NullPointerException, which is caught.
     */
    public final String getCredentialValue() {
        String s = null;
        try {
            Enumeration a = bindResults.elements();
            if (a.hasMoreElements()) {
                AsadAttribute attr = (AsadAttribute) a.nextElement();
                Enumeration v = attr.getValues().elements();
                if (v.hasMoreElements()) {
                    AsadValueEntry value = (AsadValueEntry) v.nextElement();
                    s = value.getValue().getString();
                }
            }
        } catch (NullPointerException nex) {
        }
        return s;
    }


    /**
     * Compares the bind name with a fixed literal; gives false when there is no bind name.
     */
    public final boolean hasDefaultPassword() {
        return "scottapassword".equals(getBindName());
    }


    public final String getBindName() {
        String s = null;
        try {
            Enumeration a = bindResults.elements();
            if (a.hasMoreElements()) {
                AsadAttribute attr = (AsadAttribute) a.nextElement();
                s = attr.getName().getString();
            }
        } catch (NullPointerException nex) {
        }
        return s;
    }


    /**
     * Adds an attribute with one value holding systemName as UTF-8 bytes, with locale 0 and syntax
     * atom 1. The attribute is named after getBindName, which is null until a status-13 reply has
     * been parsed, as it is when called from the constructor. A null systemName adds nothing.
     */
    public final void setPassword(String systemName) {
        if (systemName != null) {
            if (attrList == null) {
                attrList = new AsadListPacket(new AsadAttribute());
            }
            try {
                String name = getBindName();
                AsadAttribute attr = new AsadAttribute();

                attr.setName(new StringValue(name));

                AsadValueEntry valueEntry = new AsadValueEntry();
                valueEntry.setLocale(0);
                valueEntry.setSyntaxAtom(1);

                BinaryValue value = new BinaryValue(BinaryValue.toUtf8Bytes(systemName));
                if (hasDefaultPassword()) {
                    // When hasDefaultPassword holds, the bytes go through TextUtil.xorBytes
                    // instead of being stored as given.
                    valueEntry.setValue(new BinaryValue(TextUtil.xorBytes(value.getBytes())));
                } else {
                    valueEntry.setValue(value);
                }
                AsadListPacket values = new AsadListPacket(new AsadValueEntry());
                values.add(valueEntry);
                attr.setValues(values);
                attr.setValuesLength(attr.getValuesLength() + 1);

                attrList.add(attr);
            } catch (NullPointerException ex) {
            }
        }
    }


    public final AsadLoginParamResponse getBindReply() {
        return bindReply;
    }


    final protected void writeBody(AsadMessage msg) {
        LoginParamRequest loginRequest = new LoginParamRequest();

        loginRequest.setBasename(new NameValue(dn));
        loginRequest.setCredentialType(authMethod);
        BinaryValue value;
        // Only type 1 credentials are transformed; other types are sent as stored.
        if (authMethod == 1) {
            value = new BinaryValue(TextUtil.xorBytes(credentials.getBytes()));
        } else {
            value = credentials;
        }
        loginRequest.setCredentialValue(value);

        // When no disambiguation attributes were added, an empty list is sent and kept for later
        // writes.
        if (attrList == null) {
            attrList = new AsadListPacket(new AsadAttribute());
        }
        loginRequest.setDisambiguation(attrList);
        loginRequest.setDisambiguationLength(attrList.size());
        // The length is taken after every field is set, so it matches the encoded parameter.
        msg.setParamLength(loginRequest.sizeInBytes());
        msg.setParam(loginRequest);
    }


    protected final void parseResult() {
        // The reply parameter is decoded for every status, so getBindReply is non-null after any
        // reply; bindResults changes only on status 13.
        bindReply = new AsadLoginParamResponse(reply.getParam());
        if (status == 13) {
            bindResults = bindReply.getDisambiguation();
            return;
        }
    }
}
