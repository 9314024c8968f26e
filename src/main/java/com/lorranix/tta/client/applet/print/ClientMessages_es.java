/*
 * Empty subclass: the es locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_es extends ClientMessages {
}
