/*
 * Extends ClientMessages with no body, inheriting every member unchanged from it.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_en_AU extends ClientMessages {

}
