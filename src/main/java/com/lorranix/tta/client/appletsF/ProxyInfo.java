/*
 * Exposes ProxyConfigApplet under the name ProxyInfo, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class ProxyInfo
	extends com.lorranix.tta.client.applet.ProxyConfigApplet
{
}
