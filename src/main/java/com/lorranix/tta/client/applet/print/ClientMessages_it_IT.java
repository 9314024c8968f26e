/*
 * Empty subclass: the it_IT locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_it_IT extends ClientMessages {
}
