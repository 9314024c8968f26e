/*
 * Client-side proxy for the external authentication service with one operation: setSessionIdentity
 * sends name, sessionId and identity, in that order, under the externalauth namespace through the
 * inherited callService and returns its String reply. ServiceLocator.getExternalAuth builds it and
 * sets its server and credentials.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixExternalAuth;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class ExternalAuthRequest extends BaseRequest implements ILorranixExternalAuth {

    private static final long serialVersionUID = -4593286125288667923L;
    private static final String namespace = "http://sgd.sun.com/webservices/document/externalauth";

    public ExternalAuthRequest(ServiceLocator serviceLocator) {
        super(serviceLocator);
    }

    public String setSessionIdentity(String name, String sessionId, String identity) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, name);
        setRequestParameter(parameters, sessionId);
        setRequestParameter(parameters, identity);

        return callService(namespace, "setSessionIdentity", parameters);
    }

    @Override
    public void initCache(int needed) { initCacheWork(namespace, 0, needed); }
}
