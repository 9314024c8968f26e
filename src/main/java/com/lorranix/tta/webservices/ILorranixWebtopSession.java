/*
 * Declares the remote operations of the webtop session service: authenticating, ending, looking up
 * and modifying sessions, creating views, and configuring and associating a TCC. It also has admin
 * calls that count, search and end sessions by identifier. Every method returns a String, may
 * throw RemoteException and takes a token first. Values to change or apply travel as Item arrays,
 * while attributes to read are named in String arrays.
 */
package com.lorranix.tta.webservices;

/**
 *  ILorranixWebtopSession - Interface definition for "webtopsession" service
 */

public interface ILorranixWebtopSession {

    /**
     * This is the extended form of authenticate further down: it takes the same token, user name,
     * password and domain, plus hservers and options as Item arrays.
     */
    public String authenticateExt( String token, String userName, String password, String domain, Item[] hservers, Item[] options ) throws java.rmi.RemoteException;
    public String refreshClientInfoEx( String token, String[] clientInfo ) throws java.rmi.RemoteException;
    public String getSessionToken( String token ) throws java.rmi.RemoteException;
    public String getSessionCookie( String token ) throws java.rmi.RemoteException;
    public String endMultiViewSession( String token ) throws java.rmi.RemoteException;
    public String refreshClientInfo( String apiToken ) throws java.rmi.RemoteException;
    public String authenticate( String token, String userName, String password, String domain ) throws java.rmi.RemoteException;
    /**
     * The endAllPEViews flag also appears on adminEndSessions and adminEndSession, which add one
     * or many session identifiers after the token.
     */
    public String endSession( String token, boolean endAllPEViews ) throws java.rmi.RemoteException;
    public String lookupSession( String token, String[] attributes ) throws java.rmi.RemoteException;
    public String modifySession( String token, Item[] attributes, String email ) throws java.rmi.RemoteException;
    public String createView( String token, boolean createChild ) throws java.rmi.RemoteException;
    public String startTCC( String token, String description, String uri, String mode ) throws java.rmi.RemoteException;
    /**
     * Takes the same arguments as setTCCConfiguration below, plus an Item array of overrides at
     * the end.
     */
    public String setTCCConfigurationOverrides( String token, String host, String fqdn, String description, String mode, Item[] overrides ) throws java.rmi.RemoteException;
    public String setTCCConfiguration( String token, String host, String fqdn, String description, String mode ) throws java.rmi.RemoteException;
    public String restart( String token, String passcacheOption ) throws java.rmi.RemoteException;
    public String associateTCC( String token, String mobileSession ) throws java.rmi.RemoteException;
    public String adminCount( String token, String query ) throws java.rmi.RemoteException;
    public String adminSearchSession( String token, String query, String[] attributes ) throws java.rmi.RemoteException;
    public String adminEndSessions( String token, String[] ids, boolean endAllPEViews ) throws java.rmi.RemoteException;
    public String adminEndSession( String token, String id, boolean endAllPEViews ) throws java.rmi.RemoteException;
    /**
     * adminSearchStart, adminSearchNext and adminSearchEnd share a query argument, and only the
     * start call takes attributes and scope.
     */
    public String adminSearchStart( String token, String query, String[] attributes, int batchSize, String scope ) throws java.rmi.RemoteException;
    public String adminSearchNext( String token, String query, int batchSize ) throws java.rmi.RemoteException;
    public String adminSearchEnd( String token, String query ) throws java.rmi.RemoteException;
    public String adminLookupSession( String token, String id, String[] attributes ) throws java.rmi.RemoteException;
    public String adminGetSessionPEInfo( String token, String sessionID ) throws java.rmi.RemoteException;

}
