/*
 * Declares the remote operations of the print service for counting, searching, looking up,
 * printing and cancelling jobs. Each method takes a token first, returns a String and may throw
 * RemoteException. Job-level calls take an array of job identifiers, while the All variants take
 * only the token.
 */
package com.lorranix.tta.webservices;

/**
 *  ILorranixPrint - Interface specification for "print" service
 */

public interface ILorranixPrint {

    public String countJobs( String token ) throws java.rmi.RemoteException;
    public String adminCount( String token, String query ) throws java.rmi.RemoteException;
    public String search( String token, String query, String[] attributes ) throws java.rmi.RemoteException;
    public String lookupJobs( String token, String[] jobIds, String[] attributes ) throws java.rmi.RemoteException;
    public String printAllJobs( String token ) throws java.rmi.RemoteException;
    public String printJobs( String token, String[] jobIds ) throws java.rmi.RemoteException;
    public String cancelAllJobs( String token ) throws java.rmi.RemoteException;
    public String cancelJobs( String token, String[] jobIds ) throws java.rmi.RemoteException;
    /**
     * adminSearchStart, adminSearchNext and adminSearchEnd share a query argument, and only the
     * start call takes attributes and scope.
     */
    public String adminSearchStart( String token, String query, String[] attributes, int batchSize, String scope ) throws java.rmi.RemoteException;
    public String adminSearchNext( String token, String query, int batchSize ) throws java.rmi.RemoteException;
    public String adminSearchEnd( String token, String query ) throws java.rmi.RemoteException;

}
