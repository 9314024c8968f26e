/*
 * Declares an empty bean-info class for WebtopScriptApplet, without members.
 */
package com.lorranix.tta.client.webtop;

public class WebtopScriptAppletBeanInfo
{
}
