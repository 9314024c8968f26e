package com.lorranix.tta.webservices;

/**
 *  ILorranixDatastore - Interface specification for "datastore" service
 */

public interface ILorranixDatastore {

    public String create( String apiToken, String objectId, Item[] attributes ) throws java.rmi.RemoteException;
    public String delete( String apiToken, String objectId, boolean recursive ) throws java.rmi.RemoteException;
    public String deleteObjects( String apiToken, String[] objectIds, boolean recursive ) throws java.rmi.RemoteException;
    public String lookup( String apiToken, String objectId, String[] attributeNames ) throws java.rmi.RemoteException;
    public String modifyReplace( String apiToken, String objectId, Item[] modifications ) throws java.rmi.RemoteException;
    public String modify( String apiToken, String objectId, Item[] modifications, String QueryKey ) throws java.rmi.RemoteException;
    public String search( String apiToken, String query, String[] attributes, String sortKey, String sortOrder ) throws java.rmi.RemoteException;
    public String count( String apiToken, String query, String scope, String deadline ) throws java.rmi.RemoteException;
    public String rename( String apiToken, String objectId, String newObjectId ) throws java.rmi.RemoteException;
    /**
     * Paged search: searchStart, then searchNext and searchEnd with the key it returns.
     */
    public String searchStart( String apiToken, String query, String[] attributes, String sortBy, String sortOrder, int nItems, String tag ) throws java.rmi.RemoteException;
    public String searchNext( String apiToken, String queryKey, int nItems ) throws java.rmi.RemoteException;
    public String searchEnd( String apiToken, String searchKey ) throws java.rmi.RemoteException;

}
