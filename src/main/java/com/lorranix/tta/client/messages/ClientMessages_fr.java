/*
 * Declares a ClientMessages subclass adding nothing, so it mirrors the superclass.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_fr extends ClientMessages {

}
