package com.lorranix.tta.webservices;

/**
 *  ILorranixExternalAuth - Interface specification for "externalauth" service
 */

public interface ILorranixExternalAuth {

    /**
     * The identity asserted is the one of the HTTP Basic credentials the call goes out with.
     */
    public String setSessionIdentity( String name, String sessionId, String identity ) throws java.rmi.RemoteException;

}
