/*
 * Empty subclass: the it locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_it extends ClientMessages {
}
