/*
 * Client-side proxy for the event web service. Each public method packs its arguments into a fresh
 * list and hands that list to the inherited callService, along with the event namespace and an
 * operation name equal to the method's own name, then returns the String reply. The methods share
 * no mutable state; the only shared value is the namespace constant, which initCache also uses.
 * Instances come from ServiceLocator.getEvent, which builds the object with the locator and then
 * calls setServer with a URL, username and password, so objects obtained that way already carry a
 * server address and credentials. Most admin methods mirror a user method but insert one more
 * identifier right after the token.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixEvent;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class Event extends BaseRequest implements ILorranixEvent {
    
    private static final long serialVersionUID = -6230878930025670933L;
    /**
     * Every operation in this class passes this value to callService, and initCache passes it to
     * initCacheWork, so every call targets the same event namespace.
     */
    private static final String namespace = "http://sgd.sun.com/webservices/document/event";
    
    /**
     * ServiceLocator passes itself here and calls setServer only after construction.
     */
    public Event(ServiceLocator serviceLocator) {
        super(serviceLocator);
    }

    /**
     * Values go to setRequestParameter in signature order; as in every admin method here, the
     * second value after the token identifies the target, here sessionid.
     */
    public String adminDeregisterAllEventListeners(String token, String sessionid) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        return callService(namespace, "adminDeregisterAllEventListeners", parameters);
    }

    /**
     * Same two leading values as adminDeregisterAllEventListeners, followed by the whole
     * xpathExpressions array, which goes to setRequestParameter in a single call.
     */
    public String adminDeregisterEventListeners(String token, String sessionid, String[] xpathExpressions) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        setRequestParameter(parameters, xpathExpressions);
        return callService(namespace, "adminDeregisterEventListeners", parameters);
    }

    /**
     * Identical in shape to adminDeregisterEventListeners, but the array holds listener names
     * instead of expressions.
     */
    public String adminDeregisterNamedEventListeners(String token, String sessionid, String[] eventListenerNames) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        setRequestParameter(parameters, eventListenerNames);
        return callService(namespace, "adminDeregisterNamedEventListeners", parameters);
    }

    /**
     * Unlike the other admin calls, the value after the token is asuid, not sessionid;
     * xpathExpression and data follow, giving four values in all.
     */
    public String adminFireEvent(String token, String asuid, String xpathExpression, String data) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, asuid);
        setRequestParameter(parameters, xpathExpression);
        setRequestParameter(parameters, data);
        return callService(namespace, "adminFireEvent", parameters);
    }

    public String adminListEventListeners(String token, String sessionid) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        return callService(namespace, "adminListEventListeners", parameters);
    }

    /**
     * Carries two session identifiers: sessionid in second place, as for the other admin calls,
     * and uuidSessionid third, before channel, message and options, for six values in all.
     */
    public String adminSendClientSideMessage(String token, String sessionid, String uuidSessionid, String channel, String message, String options) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        setRequestParameter(parameters, uuidSessionid);
        setRequestParameter(parameters, channel);
        setRequestParameter(parameters, message);
        setRequestParameter(parameters, options);
        return callService(namespace, "adminSendClientSideMessage", parameters);
    }

    /**
     * Like adminSendClientSideMessage without uuidSessionid, giving five values: token, sessionid,
     * channel, message and options.
     */
    public String adminBroadcastClientSideMessage(String token, String sessionid, String channel, String message, String options) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        setRequestParameter(parameters, channel);
        setRequestParameter(parameters, message);
        setRequestParameter(parameters, options);
        return callService(namespace, "adminBroadcastClientSideMessage", parameters);
    }

    /**
     * expectReplyOption sits between channel and message, the same slot that sendServerSideMessage
     * uses for reply.
     */
    public String adminSendServerSideMessage(String token, String sessionid, String channel, String expectReplyOption, String message, String options) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, sessionid);
        setRequestParameter(parameters, channel);
        setRequestParameter(parameters, expectReplyOption);
        setRequestParameter(parameters, message);
        setRequestParameter(parameters, options);
        return callService(namespace, "adminSendServerSideMessage", parameters);
    }

    /**
     * The non-admin calls carry no sessionid, so token alone comes first.
     */
    public String deregisterAllEventListeners(String token) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        return callService(namespace, "deregisterAllEventListeners", parameters);
    }

    /**
     * User form of adminDeregisterEventListeners: the array follows the token directly, because no
     * sessionid is sent.
     */
    public String deregisterEventListeners(String token, String[] xpathExpressions) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, xpathExpressions);
        return callService(namespace, "deregisterEventListeners", parameters);
    }

    public String deregisterNamedEventListeners(String token, String[] eventListenerNames) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, eventListenerNames);
        return callService(namespace, "deregisterNamedEventListeners", parameters);
    }

    /**
     * Two values follow the token, with no asuid, so this request sends three values against the
     * four in adminFireEvent.
     */
    public String fireEvent(String token, String xpathExpression, String data) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, xpathExpression);
        setRequestParameter(parameters, data);
        return callService(namespace, "fireEvent", parameters);
    }

    public String listEventListeners(String token) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        return callService(namespace, "listEventListeners", parameters);
    }

    /**
     * Shares its first four values with registerServerSideEventListener and differs only in the
     * last one: subscriptionName here, application there.
     */
    public String registerClientSideEventListener(String token, String xpathEvent, String options, String eventListenerName, String subscriptionName) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, xpathEvent);
        setRequestParameter(parameters, options);
        setRequestParameter(parameters, eventListenerName);
        setRequestParameter(parameters, subscriptionName);
        return callService(namespace, "registerClientSideEventListener", parameters);
    }

    public String registerServerSideEventListener(String token, String xpathEvent, String options, String eventListenerName, String application) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, xpathEvent);
        setRequestParameter(parameters, options);
        setRequestParameter(parameters, eventListenerName);
        setRequestParameter(parameters, application);
        return callService(namespace, "registerServerSideEventListener", parameters);
    }

    /**
     * Sends only token and xpathEvent, without the options or names that the other two
     * registration methods carry.
     */
    public String registerTCCEventListener(String token, String xpathEvent) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, xpathEvent);
        return callService(namespace, "registerTCCEventListener", parameters);
    }

    /**
     * User form of adminSendClientSideMessage: it drops sessionid, so uuidSessionid moves up to
     * second place.
     */
    public String sendClientSideMessage(String token, String uuidSessionid, String channel, String message, String options) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, uuidSessionid);
        setRequestParameter(parameters, channel);
        setRequestParameter(parameters, message);
        setRequestParameter(parameters, options);
        return callService(namespace, "sendClientSideMessage", parameters);
    }

    /**
     * reply sits third, between channel and message, matching the position of expectReplyOption in
     * the admin form.
     */
    public String sendServerSideMessage(String token, String channel, String reply, String message, String options) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, channel);
        setRequestParameter(parameters, reply);
        setRequestParameter(parameters, message);
        setRequestParameter(parameters, options);
        return callService(namespace, "sendServerSideMessage", parameters);
    }

    /**
     * Both arguments are forwarded, the second included, so this request always sends two values.
     */
    public String startClientSideListener(String token, String unused) throws RemoteException {
        ArrayList parameters = new ArrayList();
        setRequestParameter(parameters, token);
        setRequestParameter(parameters, unused);
        return callService(namespace, "startClientSideListener", parameters);
    }
    
    @Override
    public void initCache(int cache) {
        // Delegates to the inherited initCacheWork with this class's namespace, a fixed 0 and the
        // caller's value unchanged.
        initCacheWork(namespace, 0, cache);
    }
}
