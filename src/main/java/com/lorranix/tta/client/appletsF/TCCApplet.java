/*
 * Exposes TccApplet as TCCApplet in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class TCCApplet 
	extends com.lorranix.tta.client.applet.print.TccApplet
{
}
