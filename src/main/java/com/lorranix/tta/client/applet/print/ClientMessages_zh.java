/*
 * Empty subclass: the zh locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_zh extends ClientMessages {
}
