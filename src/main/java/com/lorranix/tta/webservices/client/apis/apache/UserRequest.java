/*
 * Client-side calls for a set of remote user operations: preference lookup and change, user
 * lookup, and reading or setting a password entry. Each method puts its arguments into a new list
 * through setRequestParameter, in the same order as its signature. It then passes that list, the
 * shared namespace and a fixed operation name to the inherited callService, and returns the String
 * it gives back. Apart from the static namespace the class keeps no state between calls, so its
 * methods carry no ordering requirement of their own.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.Item;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class UserRequest extends BaseRequest implements ILorranixUser {

    /**
     * Used by every operation and by initCache, so all requests and the cache set-up from this
     * class share one namespace.
     */
    private final static String namespace = "http://sgd.sun.com/webservices/document/user";
    private static final long serialVersionUID = 8231399517931739683L;

    public UserRequest(ServiceLocator locator) {
        super(locator);
    }

    public String lookupPrefs(String authToken, String[] attributeNames)
            throws RemoteException {
        String operation = "lookupPrefs";
        ArrayList requestParams = new  ArrayList();

        // The token is always added first; the lookup methods here then add the attribute name
        // array as the second and last parameter.
        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    public String modifyPrefs(String authToken, Item[] prefs)
            throws RemoteException {
        String operation = "modifyPrefs";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, prefs);

        // modifyPrefs is the only method in this class that passes true as the extra callService
        // argument, and it is also the only one that sends an Item array.
        return callService(namespace, operation, requestParams, true);
    }

    public String lookupUser(String authToken, String[] attributeNames)
            throws RemoteException {
        String operation = "lookupUser";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    public String getPasswordEntry(String authToken, String domain)
            throws RemoteException {
        String operation = "getPasswordEntry";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, domain);

        return callService(namespace, operation, requestParams);
    }

    public String setPasswordEntry(String authToken, String domain, String password, String hint)
            throws RemoteException {
        String operation = "setPasswordEntry";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, domain);
        setRequestParameter(requestParams, password);
        setRequestParameter(requestParams, hint);

        return callService(namespace, operation, requestParams);
    }

    @Override
    public void initCache(int cacheSize) {
        // The cache size is passed twice, so initCache(50) becomes initCacheWork(namespace, 50,
        // 50).
        initCacheWork(namespace, cacheSize, cacheSize);
    }

}
