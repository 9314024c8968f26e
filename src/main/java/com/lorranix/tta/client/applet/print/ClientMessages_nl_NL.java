/*
 * Empty subclass: the nl_NL locale gets the inherited base table unchanged.
 */
package com.lorranix.tta.client.applet.print;

public class ClientMessages_nl_NL extends ClientMessages {
}
