/*
 * Empty subclass: the fr_FR locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_fr_FR extends ClientMessages {
}
