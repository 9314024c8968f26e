/*
 * Subclasses ClientMessages without adding or overriding anything, so it behaves identically.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_de_DE extends ClientMessages {

}
