/*
 * Empty subclass: the de locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_de extends ClientMessages {
}
