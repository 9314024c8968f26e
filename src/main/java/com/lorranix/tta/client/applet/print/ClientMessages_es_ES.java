/*
 * Empty subclass: the es_ES locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_es_ES extends ClientMessages {
}
