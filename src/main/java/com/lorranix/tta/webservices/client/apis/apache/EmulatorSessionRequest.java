/*
 * Client stub for the emulator session service. Every operation appends its arguments to a new
 * list in the remote operation's order and passes the list, the namespace and the operation name
 * to the inherited callService. None of them checks for null arguments. startSession and
 * startSessionInPlace are the only two here that add true as a fourth callService argument. Each
 * InPlace variant differs from its plain form by one extra targetSessionId, placed after the first
 * identifier.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.Item;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class EmulatorSessionRequest extends BaseRequest implements ILorranixEmulatorSession {

    private static final long serialVersionUID = -5631561846832197763L;
    /**
     * This namespace URI is sent with each call and passed to initCacheWork.
     */
    private final static String namespace = "http://sgd.sun.com/webservices/document/emulatorsession";

    public EmulatorSessionRequest( ServiceLocator locator ) {
        super(locator);
    }

    /**
     * Sends only the token and a scope string, with no query.
     */
    public String adminCount( String apiToken, String scope ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, scope);

        return super.callService(namespace, "adminCount", parameters);
    }

    public String endSession( String apiToken, String sessionId ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionId);

        return super.callService(namespace, "endSession", parameters);
    }

    /**
     * This is the plural form of endSession: the whole sessionIds array is appended as one
     * parameter in a single call.
     */
    public String endSessions( String apiToken, String[] sessionIds ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionIds);

        return super.callService(namespace, "endSessions", parameters);
    }

    /**
     * sessionIds and displayNames are appended as two separate array parameters, in that order.
     */
    public String lookupSessions( String apiToken, String[] sessionIds, String[] displayNames ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionIds);
        setRequestParameter(parameters, displayNames);

        return super.callService(namespace, "lookupSessions", parameters);
    }

    public String resumeSession( String apiToken, String sessionId ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionId);

        return super.callService(namespace, "resumeSession", parameters);
    }

    /**
     * targetSessionId must come after sessionId in the list, because swapping the two appends
     * would send each identifier in the other's position.
     */
    public String resumeSessionInPlace( String apiToken, String sessionId, String targetSessionId ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionId);
        setRequestParameter(parameters, targetSessionId);

        return super.callService(namespace, "resumeSessionInPlace", parameters);
    }

    /**
     * queryType is a String array appended after the query string.
     */
    public String search( String apiToken, String query, String[] queryType ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, query);
        setRequestParameter(parameters, queryType);

        return super.callService(namespace, "search", parameters);
    }

    /**
     * The Item array of properties is appended last, and callService gets an extra true argument.
     */
    public String startSession( String apiToken, String objectId, Item[] properties ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, properties);

        return super.callService(namespace, "startSession", parameters, true);
    }

    /**
     * The argument order is token, objectId, targetSessionId and then properties, so the Item
     * array stays last as in startSession.
     */
    public String startSessionInPlace( String apiToken, String objectId, String targetSessionId, Item[] properties ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, targetSessionId);
        setRequestParameter(parameters, properties);

        return super.callService(namespace, "startSessionInPlace", parameters, true);
    }

    public String suspendSession( String apiToken, String sessionId ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, sessionId);

        return super.callService(namespace, "suspendSession", parameters);
    }

    @Override
    public String adminSearchStart( String apiToken, String query, String[] attributes, int nItems, String scope ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, query);
        setRequestParameter(parameters, attributes);
        setRequestParameter(parameters, nItems);
        setRequestParameter(parameters, scope);

        return super.callService(namespace, "adminSearchStart", parameters);
    }

    @Override
    public String adminSearchNext( String apiToken, String queryKey, int nItems ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, queryKey);
        setRequestParameter(parameters, nItems);

        return super.callService(namespace, "adminSearchNext", parameters);
    }

    @Override
    public String adminSearchEnd( String apiToken, String searchKey ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, searchKey);

        return super.callService(namespace, "adminSearchEnd", parameters);
    }

    @Override
    public void initCache(int maxElements) {
        // Uses the same cache sizing as DatastoreRequest, passing maxElements as both numeric
        // arguments.
        super.initCacheWork(namespace, maxElements, maxElements);
    }

}
