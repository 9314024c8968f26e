/*
 * Subclasses the applet2 Mediator under the same name, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class Mediator
	extends com.lorranix.tta.client.applet2.Mediator
{    
}
