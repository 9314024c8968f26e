/*
 * Exposes WebtopScriptApplet as WebtopScriptEngine, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class WebtopScriptEngine
	extends com.lorranix.tta.client.webtop.WebtopScriptApplet
{
}
