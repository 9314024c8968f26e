/*
 * Empty subclass: the ja locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_ja extends ClientMessages {
}
