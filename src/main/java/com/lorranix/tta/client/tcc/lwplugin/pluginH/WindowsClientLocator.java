/*
 * Finds a client binary on Windows by reading the InstallDir value stored under a per-version
 * registry key, in machine scope for system installs or user scope for user installs, then passing
 * that directory to findBinary.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.WindowsRegistry;

/**
 * Locates the path to the TCC binary under Win32, using the install
 * directory recorded in the registry.
 */
public class WindowsClientLocator extends BinaryClientLocator
{
    /**
     * Searched in order, stopping at the first key whose version subkey holds InstallDir; the
     * second is the path 32-bit software uses on 64-bit Windows.
     */
    private static final String[] REGISTRY_KEYS = new String[] {
	"Software\\Oracle\\Secure Global Desktop Client",
	"Software\\Wow6432Node\\Oracle\\Secure Global Desktop Client"
    };

    public static final String EXE_NAME = "tcc.exe";

    public WindowsClientLocator()
    {
	super(EXE_NAME);
    }

    public String findSystemInstall(String version)
    {
	String registryInstall = queryRegistry(WindowsRegistry.MACHINE_SCOPE, version);
	return registryInstall != null ? findBinary(registryInstall, version) : null;
    }

    public String findUserInstall(String version)
    {
	String registryInstall = queryRegistry(WindowsRegistry.USER_SCOPE, version);
	return registryInstall != null ? findBinary(registryInstall, version) : null;
    }

    protected String queryRegistry(int base, String version)
    {
	String registryInstall = null;
	for (String key : REGISTRY_KEYS) {
	    registryInstall = WindowsRegistry.readRegistryValue(base, key + "\\" + version, "InstallDir");
	    if (registryInstall != null) break;
	}
	return registryInstall;
    }
}
