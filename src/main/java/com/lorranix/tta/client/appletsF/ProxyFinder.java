/*
 * Exposes ProxyFinderApplet as ProxyFinder here, inheriting all behavior unchanged.
 */
package com.lorranix.tta.client.appletsF;

public class ProxyFinder
	extends com.lorranix.tta.client.proxy.ProxyFinderApplet
{
}
