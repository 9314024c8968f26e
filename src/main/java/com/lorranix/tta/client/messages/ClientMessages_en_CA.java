/*
 * Declares a ClientMessages subclass that adds no fields, methods or overrides.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_en_CA extends ClientMessages {

}
