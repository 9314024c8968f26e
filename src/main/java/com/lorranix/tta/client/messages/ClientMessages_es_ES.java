/*
 * Extends ClientMessages with an empty body; behaviour is entirely inherited.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_es_ES extends ClientMessages {

}
