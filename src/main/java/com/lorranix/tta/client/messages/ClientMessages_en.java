/*
 * An empty ClientMessages subclass: all behaviour comes from the superclass as is.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_en extends ClientMessages {

}
