/*
 * Empty subclass: the de_DE locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_de_DE extends ClientMessages {
}
