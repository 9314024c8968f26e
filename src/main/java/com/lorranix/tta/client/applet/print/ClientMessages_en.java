/*
 * Empty subclass: the en locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_en extends ClientMessages {
}
