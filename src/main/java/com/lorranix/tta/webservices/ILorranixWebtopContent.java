package com.lorranix.tta.webservices;

/**
 *  ILorranixWebtopContent - Interface specification for "webtopcontent" service
 */

public interface ILorranixWebtopContent {

    public String lookupWebtopItems( String authToken, String[] itemIds, String[] attributeNames ) throws java.rmi.RemoteException;
    public String searchWebtopContent( String authToken, String searchCriteria, String[] attributeNames ) throws java.rmi.RemoteException;
    public String searchWebtopContentHierarchy( String authToken, String searchCriteria, String[] attributeNames,
                                                String[] baseContainerIds ) throws java.rmi.RemoteException;

}
