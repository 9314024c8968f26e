/*
 * Declares the remote operations of the user service: looking up user data and preferences,
 * modifying preferences as an Item array, and reading or writing a password entry keyed by profile
 * ID. Each takes a token first and returns a String.
 */
package com.lorranix.tta.webservices;

/**
 *  ILorranixUser - Interface specification for "user" service
 */

public interface ILorranixUser {

    public String lookupUser( String token, String[] attributes ) throws java.rmi.RemoteException;
    public String lookupPrefs( String token, String[] attributes ) throws java.rmi.RemoteException;
    public String modifyPrefs( String token, Item[] modifications ) throws java.rmi.RemoteException;
    public String getPasswordEntry( String token, String profileID ) throws java.rmi.RemoteException;
    public String setPasswordEntry( String token, String profileID, String password, String passwordHint ) throws java.rmi.RemoteException;

}
