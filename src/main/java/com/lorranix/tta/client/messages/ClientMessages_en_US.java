/*
 * Subclasses ClientMessages with nothing added, so all members are inherited unchanged.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_en_US extends ClientMessages {

}
