/*
 * Subclasses the bootstrap SupportApp under the same name, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class SupportApp
	extends com.lorranix.tta.client.bootstrap.SupportApp
{
}
