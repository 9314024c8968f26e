/*
 * Client-side calls for remote utility operations: a keep-alive, a batch of requests, a
 * password-cache migration and a paged admin search. Every method builds a new parameter list in
 * argument order and hands it, with the shared namespace and an operation name, to the inherited
 * callService. Batches are the exception and go to callBatchService instead. adminSearchNext and
 * adminSearchEnd need a searchId from the caller, because this class stores no search state
 * between the start, next and end calls.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.RequestObject;
import com.lorranix.tta.webservices.ResponseObject;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class UtilityRequest extends BaseRequest implements ILorranixUtility {
	
	private static final long serialVersionUID = 2941147709248951257L;

	/**
	 * Static and final, so every instance and every operation of this class, along with initCache,
	 * uses the same namespace.
	 */
	private final static String namespace = "http://sgd.sun.com/webservices/document/utility";

    public UtilityRequest(ServiceLocator locator) {
        super(locator);
    }

    public String sendKeepAlive(String token) throws RemoteException {
        String operation = "sendKeepAlive";
        ArrayList requestParams = new  ArrayList();

        // The token is the only parameter of the keep-alive request.
        setRequestParameter(requestParams, token);

        return callService(namespace, operation, requestParams);
    }

    public ResponseObject[] sendBatchRequest(String token, RequestObject[] requests)
        throws RemoteException {
    	
    	// This is the only method in the class that checks its arguments. A null token or a null
    	// request array fails here with IllegalArgumentException before any list is built or any
    	// call is made. An empty array is not rejected.
    	if((token == null) || (requests == null)) {
    		throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
    	}
    	
        String operation = "sendBatchRequest";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, token);
        setRequestParameter(requestParams, requests);

        // Goes through callBatchService with true as its last argument, and so returns a
        // ResponseObject array rather than the String that every other method here returns.
        return callBatchService(namespace, operation, requestParams, true);
    }

    public String passcacheMigrate(String authToken, String oldPassword, String newPassword)
        throws RemoteException {
        String operation = "passcacheMigrate";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, oldPassword);
        setRequestParameter(requestParams, newPassword);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends eight parameters, in this order: token, criteria, fields, baseDn, scope, filter,
     * pageSize and sortFields. The webtop session client's adminSearchStart has the same operation
     * name but leaves out baseDn, scope and filter.
     */
    public String adminSearchStart(String authToken, String criteria,
                                   String[] fields, String baseDn, String scope, String filter,
                                   int pageSize, String sortFields) throws RemoteException {
        String operation = "adminSearchStart";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, criteria);
        setRequestParameter(requestParams, fields);
        setRequestParameter(requestParams, baseDn);
        setRequestParameter(requestParams, scope);
        setRequestParameter(requestParams, filter);
        // pageSize is handed over as an int, so the setRequestParameter overload that takes it is
        // chosen at compile time.
        setRequestParameter(requestParams, pageSize);
        setRequestParameter(requestParams, sortFields);

        return callService(namespace, operation, requestParams);
    }

    public String adminSearchNext(String authToken, String searchId,
                                  int step) throws RemoteException {
        String operation = "adminSearchNext";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, searchId);
        // step is an int like pageSize. The searchId sits between the token and the step.
        setRequestParameter(requestParams, step);

        return callService(namespace, operation, requestParams);
    }

    public String adminSearchEnd(String authToken, String searchId) throws RemoteException {
        String operation = "adminSearchEnd";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, searchId);

        return callService(namespace, operation, requestParams);
    }

    @Override
    public void initCache(int cacheSize) {
        // Passes 0 as the second argument, so initCache(50) becomes initCacheWork(namespace, 0,
        // 50).
        initCacheWork(namespace, 0, cacheSize);
    }

}
