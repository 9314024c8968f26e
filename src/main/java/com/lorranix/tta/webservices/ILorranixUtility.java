/*
 * Declares the remote operations of the utility service, and every method takes a token first and
 * may throw RemoteException.
 */
package com.lorranix.tta.webservices;

/**
 *  ILorranixUtility - Interface specifications for "utility" service
 */

public interface ILorranixUtility {

    /**
     * This is the only method here that returns objects rather than a String: it sends an array of
     * RequestObject and gets back an array of ResponseObject.
     */
    public ResponseObject[] sendBatchRequest( String token, RequestObject[] requests ) throws java.rmi.RemoteException;
    public String passcacheMigrate( String token, String sourceSession, String targetSession ) throws java.rmi.RemoteException;
    public String sendKeepAlive( String token ) throws java.rmi.RemoteException;
    public String adminSearchStart( String token, String query, String[] attributes, String startTime, String endTime, 
				    String service, int batchSize, String scope ) throws java.rmi.RemoteException;
    public String adminSearchNext( String token, String query, int batchSize ) throws java.rmi.RemoteException;
    public String adminSearchEnd( String token, String query ) throws java.rmi.RemoteException;

}
