/*
 * Declares an empty subclass of ClientMessages; every inherited member stays unchanged.
 */
package com.lorranix.tta.client.messages;

public class ClientMessages_de extends ClientMessages {

}
