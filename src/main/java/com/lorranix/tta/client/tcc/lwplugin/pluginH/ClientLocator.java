/*
 * Contract for finding a versioned client binary in a given directory or in system or user
 * installs.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

public interface ClientLocator {
	public String findBinary(String directory, String version);

	public String findSystemInstall(String version);

	public String findUserInstall(String version);

	public String relativeClientDir(String version);
}
