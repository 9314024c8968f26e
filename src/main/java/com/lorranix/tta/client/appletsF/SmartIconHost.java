/*
 * Exposes WebtopPanel as SmartIconHost in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class SmartIconHost
	extends com.lorranix.tta.client.webtop.WebtopPanel
{
}
