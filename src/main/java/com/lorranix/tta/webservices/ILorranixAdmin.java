package com.lorranix.tta.webservices;

/**
 *  ILorranixAdmin - Interface specification for "admin" service
 */

public interface ILorranixAdmin {

    public String runCommand( String apiToken, String targetSession, String command, String[] args ) throws java.rmi.RemoteException;

}
