package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;
import com.lorranix.tta.client.tcc.lwplugin.util.SystemPaths;

import java.io.File;

/**
 * Locates the path to the TCC binary.
 */

public class BinaryClientLocator implements ClientLocator {
	private String binaryName;

	public BinaryClientLocator(String binaryName) {
		this.binaryName = binaryName;
	}

	/**
	 * Gets the absolute path to a versioned TCC binary for a given version,
	 * given the installation directory of clients for this platform.
	 * 
	 * @param installDir
	 *            directory holding the relative client directory of the
	 *            given version
	 * @param version
	 *            a version string
	 * @return The path to a versioned TCC binary, or null if there is none
	 */
	public String findBinary(String installDir, String version) {
		File clientDirectory = new File(installDir);
		if (!clientDirectory.exists() && !clientDirectory.isDirectory()) {
			ClientLog.debug("No client directory " + installDir);
			return null;
		}

		// Subclasses may override relativeClientDir, so their layout applies here. For example,
		// /opt/sgd, version 5.10 and ttatcc give /opt/sgd/clients/5.10/ttatcc.
		String relClientPath = relativeClientDir(version) + SystemPaths.getFileSeparator() + binaryName;
		File clientPath = new File(clientDirectory, relClientPath);

		if (!clientPath.exists()) {
			ClientLog.debug("No client binary " + clientPath.toString());
			return null;
		}

		return clientPath.getAbsolutePath();
	}

	public String relativeClientDir(String version) {
		String sep = SystemPaths.getFileSeparator();
		return "clients" + sep + version;
	}

	/**
	 * There is no install lookup at this level; subclasses supply their own.
	 */
	public String findSystemInstall(String version) {
		return null;
	}

	public String findUserInstall(String version) {
		return null;
	}
}
