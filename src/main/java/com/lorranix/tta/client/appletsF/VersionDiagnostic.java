/*
 * Exposes VersionDiagnosticApplet as VersionDiagnostic here, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class VersionDiagnostic 
	extends com.lorranix.tta.client.applet.VersionDiagnosticApplet
{
}
