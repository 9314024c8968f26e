/*
 * Declares the remote operations of the event service: firing events, sending server-side and
 * client-side messages, and registering, listing and deregistering event listeners. Every method
 * takes a token as its first argument, returns a String and may throw RemoteException. Several
 * admin-prefixed methods mirror a plain one with a session argument added after the token, for
 * example adminListEventListeners and listEventListeners.
 */
package com.lorranix.tta.webservices;

/**
 *  ILorranixEvent - Interface definition for "event" service
 */

public interface ILorranixEvent {

    public String fireEvent( String token, String name, String message ) throws java.rmi.RemoteException;
    public String adminFireEvent( String token, String session, String name, String message ) throws java.rmi.RemoteException;
    public String adminBroadcastClientSideMessage( String token, String source, String eventName, String body, String availabilityCriteria ) throws java.rmi.RemoteException;
    public String sendServerSideMessage( String token, String name, String source, String body, String availabilityCriteria ) throws java.rmi.RemoteException;
    public String adminSendServerSideMessage( String token, String target, String source, String eventName, String body, String availabilityCriteria ) throws java.rmi.RemoteException;
    /**
     * Unlike the other send and broadcast methods, which take availabilityCriteria, this one takes
     * an expiry string instead.
     */
    public String sendClientSideMessage( String token, String target, String source, String body, String expiry ) throws java.rmi.RemoteException;
    public String listEventListeners( String token ) throws java.rmi.RemoteException;
    /**
     * Listeners can be removed by event name here or by listener identifier on the next line,
     * while deregisterAllEventListeners takes only the token.
     */
    public String deregisterNamedEventListeners( String token, String[] eventNames ) throws java.rmi.RemoteException;
    public String deregisterEventListeners( String token, String[] listenerIds ) throws java.rmi.RemoteException;
    public String adminDeregisterNamedEventListeners( String token, String sessionId, String[] eventNames ) throws java.rmi.RemoteException;
    public String adminDeregisterEventListeners( String token, String sessionId, String[] listenerIds ) throws java.rmi.RemoteException;
    public String deregisterAllEventListeners( String token ) throws java.rmi.RemoteException;
    public String adminDeregisterAllEventListeners( String token, String sessionId ) throws java.rmi.RemoteException;
    public String adminListEventListeners( String token, String sessionId ) throws java.rmi.RemoteException;
    /**
     * Server-side registration names a port and an event type, while the client-side form below
     * names a port group and a sequence number. Both accept a previousListenerId, and every value,
     * including the sequence number, is passed as a String.
     */
    public String registerServerSideEventListener( String token, String eventName, String portName, String eventType, String previousListenerId ) throws java.rmi.RemoteException;
    public String registerClientSideEventListener( String token, String eventName, String portGroup, String sequenceNumber, String previousListenerId ) throws java.rmi.RemoteException;
    public String startClientSideListener( String token, String portGroup ) throws java.rmi.RemoteException;
    public String registerTCCEventListener( String token, String sessionId ) throws java.rmi.RemoteException;
    public String adminSendClientSideMessage( String token, String sessionId, String portName, String source, String body, String availabilityCriteria ) throws java.rmi.RemoteException;

}
