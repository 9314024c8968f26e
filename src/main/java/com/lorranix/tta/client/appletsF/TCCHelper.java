/*
 * Exposes TccHelperApplet as TCCHelper here, inheriting all behavior unchanged.
 */
package com.lorranix.tta.client.appletsF;

public class TCCHelper
	extends com.lorranix.tta.client.tcc.helper.TccHelperApplet
{
}
