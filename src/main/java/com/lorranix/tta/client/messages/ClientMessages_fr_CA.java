/*
 * Subclasses ClientMessages with no body, inheriting all behaviour without overrides.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_fr_CA extends ClientMessages {

}
