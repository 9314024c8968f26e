/*
 * Base for client protocol requests. A request writes its command header and parameter into an
 * outgoing message through readFrom. It then receives the answer through attachReply, which
 * records status, extended errors and a fresh entries list before calling the subclass's
 * parseResult. Registered listeners are told of completion through notifyListeners.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadCommand;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadMessage;

import java.util.Enumeration;
import java.util.Vector;

public abstract class Request {

    private AsadListPacket listPacket;
    protected ObjectPath connection;
    protected int type;
    protected int infoLevel = 3;
    protected int entryCount;
    protected int resultCount;
    /**
     * Stays 10 until a reply supplies its error code.
     */
    protected int status = 10;
    protected AsadMessage reply;
    private boolean enabled = true;
    private Vector listeners = new Vector();
    protected AsadListPacket results;
    /**
     * Null until attachReply runs.
     */
    protected Vector entries;


    protected Request(int requestType, ObjectPath connectionPath) {
        type = requestType;
        if (connectionPath != null) {
            connection = new ObjectPath(connectionPath);
        }
    }


    protected Request(int requestType) {
        type = requestType;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean getEnabled() {
        return enabled;
    }


    public void addListener(RequestListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
        }
    }


    public void removeListener(RequestListener listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }


    public void clearListeners() {
        synchronized (listeners) {
            listeners.removeAllElements();
        }
    }


    public void notifyListeners() {
        // Listeners run while the lock is held. A listener that calls removeListener, as
        // RequestFuture does, re-enters the same monitor, which Java allows.
        synchronized (listeners) {
            // iterate over a copy, since a listener may remove itself while being notified
            Enumeration elements = ((Vector) listeners.clone()).elements();
            while (elements.hasMoreElements()) {
                RequestListener listener = (RequestListener) elements.nextElement();
                listener.onRequestComplete(this);
            }
        }
    }


    public int listenerCount() {
        return listeners.size();
    }


    public int getStatus() {
        return status;
    }


    public void setStatus(int status) {
        this.status = status;
    }


    public AsadMessage getReply() {
        return reply;
    }


    public Vector getEntries() {
        return entries;
    }


    public int getType() {
        return type;
    }


    /**
     * Returns null, not an empty enumeration, when no extended errors were received.
     */
    public Enumeration getResults() {
        Enumeration enumeration = null;
        if (results != null && resultCount > 0) {
            enumeration = results.elements();
        }
        return enumeration;
    }


    /**
     * Header first, then body; both do nothing unless a subclass overrides them.
     */
    public final void readFrom(AsadMessage msg) {
        writeHeader(msg.getCommand());
        writeBody(msg);
    }


    /**
     * status and entries are reset on every reply. results and resultCount are written only when
     * the extended-error flag is 1, so otherwise they keep whatever they held before.
     */
    public void attachReply(AsadMessage response) {
        reply = response;
        status = reply.getErrorCode();
        entries = new Vector();
        if (reply.getFlagExtendedErrorInfo() == 1) {
            resultCount = reply.getExtendedErrorLength();
            if (resultCount > 0) {
                results = reply.getExtendedErrors();
            }
        }
        parseResult();
    }


    protected abstract void parseResult();


    protected void writeHeader(AsadCommand command) {
    }


    protected void writeBody(AsadMessage msg) {
    }
}
