/*
 * An empty ClientMessages subclass that overrides nothing and adds no state.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_es extends ClientMessages {

}
