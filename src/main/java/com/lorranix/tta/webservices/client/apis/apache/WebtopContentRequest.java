/*
 * Client-side calls that look up and search remote webtop content items. Each method adds the
 * token first, then its other arguments in signature order, and sends the list through the
 * inherited callService under this class's namespace. The result is returned as the String that
 * callService gives back. None of the methods here passes callService's extra boolean argument.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixWebtopContent;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class WebtopContentRequest extends BaseRequest implements ILorranixWebtopContent {

    private final static String namespace = "http://sgd.sun.com/webservices/document/webtopcontent";
    private static final long serialVersionUID = 5756319716733479576L;

    public WebtopContentRequest(ServiceLocator locator) {
        super(locator);
    }

    /**
     * itemIds and attributeNames go in as two separate array parameters after the token.
     */
    public String lookupWebtopItems(String authToken, String[] itemIds, String[] attributeNames)
        throws RemoteException {
        String operation = "lookupWebtopItems";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, itemIds);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    public String searchWebtopContent(String authToken, String searchCriteria, String[] attributeNames)
        throws RemoteException {
        String operation = "searchWebtopContent";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, searchCriteria);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends the same first three parameters as searchWebtopContent, with baseContainerIds added as
     * a fourth parameter at the end, under a separately named operation.
     */
    public String searchWebtopContentHierarchy(String authToken, String searchCriteria, String[] attributeNames,
                                               String[] baseContainerIds)
        throws RemoteException {
        String operation = "searchWebtopContentHierarchy";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, searchCriteria);
        setRequestParameter(requestParams, attributeNames);
        setRequestParameter(requestParams, baseContainerIds);

        return callService(namespace, operation, requestParams);
    }

    @Override
    public void initCache(int cacheSize) {
        // As in the utility client, the second argument is 0: initCache(20) becomes
        // initCacheWork(namespace, 0, 20).
        initCacheWork(namespace, 0, cacheSize);
    }

}
