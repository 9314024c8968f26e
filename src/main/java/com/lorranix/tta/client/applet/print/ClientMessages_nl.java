/*
 * Empty subclass: the nl locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_nl extends ClientMessages {
}
