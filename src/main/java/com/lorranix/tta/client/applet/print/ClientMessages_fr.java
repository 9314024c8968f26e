/*
 * Empty subclass: the fr locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_fr extends ClientMessages {
}
