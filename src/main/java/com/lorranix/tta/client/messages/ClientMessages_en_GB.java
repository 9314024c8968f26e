/*
 * Empty subclass of ClientMessages; instances act exactly like the superclass.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_en_GB extends ClientMessages {

}
