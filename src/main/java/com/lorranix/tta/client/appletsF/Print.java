/*
 * Exposes PrintApplet as Print in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class Print extends com.lorranix.tta.client.printing.PrintApplet
{
}
