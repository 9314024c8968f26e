package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.SystemPaths;

import java.io.File;

/**
 * Locates the path to the TCC binary under Mac OS X.
 */
public class MacClientLocator extends BinaryClientLocator {
    /**
     * Serves both as the binary name for findBinary and as the last element of the bundle paths
     * below.
     */
    private static final String BINARY_NAME = "ttatcc";

    public static final String MAC_APP_DIR = "/Applications/Oracle Secure Global Desktop Client";
    public static final String MAC_BUNDLE_SUFFIX = "/Oracle Secure Global Desktop Client.app/Contents/MacOS";

    public MacClientLocator() 
    {
	super(BINARY_NAME);
    }

    /**
     * Gets the absolute path to the TCC binary of a given version 
     * installed in the system Applications folder.
     *
     * @param version a version string 
     * @return The path to a versioned TCC binary, or null if there is none
     */
    public String findSystemInstall(String version) 
    {
 	String sep = SystemPaths.getFileSeparator();
	// For version 5.10 this joins MAC_APP_DIR, 5.10, the bundle suffix and ttatcc. The path is
	// returned only if it exists.
	String pathToClient = MAC_APP_DIR + sep + version + sep + MAC_BUNDLE_SUFFIX + sep + BINARY_NAME;
	File clientPath = new File(pathToClient);
	if (!clientPath.exists()) {
	    pathToClient = null;
	}
	return pathToClient;
    }

    /**
     * Gets the absolute path to the TCC binary of a given version 
     * installed in the Applications folder of the user's home directory.
     *
     * @param version a version string 
     * @return The path to a versioned TCC binary, or null if there is none
     */
    public String findUserInstall(String version) 
    {
 	String home = System.getProperty("user.home");
 	String sep = SystemPaths.getFileSeparator();
	// Uses the same layout rooted at user.home, so MAC_APP_DIR must start with a separator for the
	// paths to join.
	String pathToClient = home + MAC_APP_DIR + sep + version + sep + MAC_BUNDLE_SUFFIX + sep + BINARY_NAME;
	File clientPath = new File(pathToClient);
	if (!clientPath.exists()) {
	    pathToClient = null;
	}
	return pathToClient;
    }

}
