package com.lorranix.tta.client.applet;

/**
 * Has no members beyond a public no-argument constructor.
 */
public class VersionDiagnosticAppletBeanInfo {

	public VersionDiagnosticAppletBeanInfo() {
	}

}
