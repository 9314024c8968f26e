/*
 * Empty subclass of ClientMessages; every member comes unchanged from the superclass.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_fr_BE extends ClientMessages {

}
