/*
 * Declares thirteen remote session operations, each taking a session key first and returning its
 * result as a String. Each method name equals the value of an MTHD_ constant in IConstantsWSDL.
 * Every method throws java.rmi.RemoteException, a checked exception, so callers must catch or
 * declare it.
 */
package com.lorranix.tta.webservices;

import java.rmi.RemoteException;

public interface ILorranixEmulatorSession {
    public String adminCount(String sessionkey, String filter) throws RemoteException;
    public String adminSearchEnd(String sessionkey, String searchId) throws RemoteException;
    /**
     * Only Next and End take the searchId; Start takes filter, attrs, bulk and baseDN instead.
     */
    public String adminSearchNext(String sessionkey, String searchId, int numResults) throws RemoteException;
    public String adminSearchStart(String sessionkey, String filter, String[] attrs, int bulk, String baseDN) throws RemoteException;
    public String endSession(String sessionKey, String sessionId) throws RemoteException;
    public String endSessions(String sessionKey, String[] sessionIds) throws RemoteException;
    public String lookupSessions(String sessionKey, String[] sessionIds, String[] attrs) throws RemoteException;
    public String resumeSession(String sessionKey, String sessionId) throws RemoteException;
    @Deprecated
    public String resumeSessionInPlace(String sessionKey, String sessionId, String destEns) throws RemoteException;
    public String search(String sessionKey, String filter, String[] attrs) throws RemoteException;
    public String startSession(String sessionKey, String ensName, Item[] data) throws RemoteException;
    @Deprecated
    public String startSessionInPlace(String sessionKey, String ensName, String destEns, Item[] data) throws RemoteException;
    public String suspendSession(String sessionKey, String sessionId) throws RemoteException;
}
