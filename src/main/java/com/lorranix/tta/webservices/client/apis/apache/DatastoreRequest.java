/*
 * Client stub for the datastore service. Each operation appends its arguments to a new list in the
 * order the remote operation declares them. It then passes the list, the service namespace and the
 * operation name to the inherited callService. create, modifyReplace and modify also pass true as
 * a fourth argument. The operations from create through search throw IllegalArgumentException on
 * null arguments before building anything, while count, rename, searchStart, searchNext and
 * searchEnd skip that check.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.Item;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class DatastoreRequest extends BaseRequest implements ILorranixDatastore {

    private static final long serialVersionUID = 7137875070569513803L;
    /**
     * This namespace URI is sent with every call from this class and is also passed to
     * initCacheWork.
     */
    private final static String namespace = "http://sgd.sun.com/webservices/document/datastore";

    public DatastoreRequest(ServiceLocator locator) {
        super(locator);
    }

    // datastore:
    // create( xs:string, xs:string,
    // Item* ): xs:string
    @Override
    public String create( String apiToken, String objectId, Item[] attributes ) throws RemoteException {
        // The check runs before any list is built, so a null token, object ID or attribute array
        // fails locally with IllegalArgumentException and callService is never reached.
        if(apiToken == null || objectId == null || attributes == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, attributes);

        // In this class only create, modifyReplace and modify pass the extra true argument; the
        // other calls use the three-argument callService.
        return super.callService(namespace, "create", parameters, true);
    }

    // datastore:
    // delete( xs:string,
    // xs:string, xs:boolean ): xs:string
    @Override
    public String delete( String apiToken, String objectId, boolean recursive ) throws RemoteException {
        // Only the token and object ID are checked, because recursive is a primitive boolean and
        // always has a value.
        if(apiToken == null || objectId == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }

        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, recursive);

        return super.callService(namespace, "delete", parameters);
    }

    // datastore:
    // deleteObjects(
    // xs:string, xs:string[], xs:boolean ): xs:string
    @Override
    public String deleteObjects( String apiToken, String[] objectIds, boolean recursive ) throws RemoteException {
        // Only the array reference must be non-null and its elements are not checked, so an empty
        // array or one holding nulls passes this test.
        if(apiToken == null || objectIds == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectIds);
        setRequestParameter(parameters, recursive);

        return super.callService(namespace, "deleteObjects", parameters);
    }

    // datastore:
    // lookup( xs:string,
    // xs:string, xs:string[] ): xs:string
    @Override
    public String lookup( String apiToken, String objectId, String[] attributeNames ) throws RemoteException {
        // All three arguments must be non-null, including the attribute name array.
        if(apiToken == null || objectId == null || attributeNames == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }

        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, attributeNames);

        return super.callService(namespace, "lookup", parameters);
    }

    // datastore:
    // modifyReplace(
    // xs:string, xs:string, Item* ): xs:string
    @Override
    public String modifyReplace( String apiToken, String objectId, Item[] modifications ) throws RemoteException {
        // Follows the same null rule as create for the token, the object ID and the Item array of
        // modifications.
        if(apiToken == null || objectId == null || modifications == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, modifications);

        return super.callService(namespace, "modifyReplace", parameters, true);
    }

    // datastore:
    // modify( xs:string,
    // xs:string, Item*, xs:string ): xs:string
    @Override
    public String modify( String apiToken, String objectId, Item[] modifications, String QueryKey ) throws RemoteException {
        // Unlike modifyReplace, this also requires QueryKey, which is appended last after the
        // modifications.
        if(apiToken == null || objectId == null || modifications == null || QueryKey == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, modifications);
        setRequestParameter(parameters, QueryKey);

        return super.callService(namespace, "modify", parameters, true);
    }

    // datastore:
    // search( xs:string,
    // xs:string, xs:string[], xs:string, xs:string ): xs:string
    @Override
    public String search( String apiToken, String query, String[] attributes, String sortKey, String sortOrder ) throws RemoteException {
        // sortOrder is not part of this check, so it may be null while the other four arguments
        // must not be.
        if(apiToken == null || query == null || attributes == null || sortKey == null){
            throw new IllegalArgumentException(MSG_NO_NULL_ARGS);
        }
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, query);
        setRequestParameter(parameters, attributes);
        setRequestParameter(parameters, sortKey);
        setRequestParameter(parameters, sortOrder);

        return super.callService(namespace, "search", parameters);
    }

    // datastore:
    // count( xs:string,
    // xs:string, xs:string, xs:string )
    @Override
    public String count( String apiToken, String query, String scope, String deadline ) throws RemoteException {
        // Neither this call nor rename nor the paged search calls below check for null, so any
        // null goes to setRequestParameter as is.
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, query);
        setRequestParameter(parameters, scope);
        setRequestParameter(parameters, deadline);

        return super.callService(namespace, "count", parameters);
    }

    @Override
    public String rename( String apiToken, String objectId, String newObjectId ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, objectId);
        setRequestParameter(parameters, newObjectId);

        return super.callService(namespace, "rename", parameters);
    }

    // ===================================================================================

    @Override
    public String searchStart( String apiToken, String query, String[] attributes, String sortBy, String sortOrder, int nItems, String tag ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, query);
        setRequestParameter(parameters, attributes);
        setRequestParameter(parameters, sortBy);
        setRequestParameter(parameters, sortOrder);
        // nItems is a primitive int appended between sortOrder and tag, which matches the remote
        // operation's parameter order.
        setRequestParameter(parameters, nItems);
        setRequestParameter(parameters, tag);

        return super.callService(namespace, "searchStart", parameters);
    }

    @Override
    public String searchNext( String apiToken, String queryKey, int nItems ) throws java.rmi.RemoteException {
        // Takes a queryKey and a page size but does not resend the query, attributes or sort
        // settings given to searchStart.
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, queryKey);
        setRequestParameter(parameters, nItems);

        return super.callService(namespace, "searchNext", parameters);
    }

    @Override
    public String searchEnd( String apiToken, String searchKey ) throws java.rmi.RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, searchKey);

        return super.callService(namespace, "searchEnd", parameters);
    }

    @Override
    public void initCache(int maxElements) {
        // Passes maxElements as both size arguments to initCacheWork, as EmulatorSessionRequest
        // does, whereas AdminRequest passes 0 as the second.
        super.initCacheWork(namespace, maxElements, maxElements);

    }

}
