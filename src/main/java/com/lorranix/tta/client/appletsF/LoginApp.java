/*
 * Exposes LoginApplet as LoginApp in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class LoginApp extends com.lorranix.tta.client.platform.LoginApplet
{
}
