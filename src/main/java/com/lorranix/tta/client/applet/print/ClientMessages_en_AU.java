/*
 * Empty subclass: the en_AU locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_en_AU extends ClientMessages {
}
