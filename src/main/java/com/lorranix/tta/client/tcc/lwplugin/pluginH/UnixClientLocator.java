/*
 * Finds a client binary on Unix-like systems by looking up its install directory in a system or
 * user clients.conf file, keyed by client name and version. Each file is parsed once into a static
 * map, and the directory found is handed to the inherited findBinary, which checks for the binary
 * under relativeClientDir.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;
import com.lorranix.tta.client.tcc.lwplugin.util.SystemPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Locates the path to the TCC binary from the system and user
 * clients.conf files.
 */

public class UnixClientLocator extends BinaryClientLocator 
{
	private static final String BINARY_NAME = "ttatcc";

	public static final String SYSTEM_CONFIG_PATH =  
		"/etc/opt/Oracle Secure Global Desktop/clients.conf";
	public static final String USER_CONFIG_PATH = 
		".lorranix/clients.conf";
	
	/**
	 * Shared by every instance and never reloaded, so later edits to a file go unseen; a missing
	 * or unreadable file is cached as an empty map, which also makes every lookup in it return
	 * null.
	 */
	private static Map<String, String> systemConfigCache = null;
	private static Map<String, String> userConfigCache = null;

	private String clientName;
	
	public UnixClientLocator(String clientName)
	{
		super(BINARY_NAME);
		this.clientName = clientName;
	}

	public String relativeClientDir(String version) {
		String sep = SystemPaths.getFileSeparator();
		// For clientName "foo" and version "5.1" on a "/" system this gives clients/foo/5.1, which
		// findBinary resolves under the install directory and then appends the binary name to.
		return "clients" + sep + clientName + sep + version;
	}
	
	/**
	 * Looks up the install directory recorded for this client and version
	 * in the system configuration file.
	 */
	public String findSystemInstall(String version)
	{
		try {
			if (systemConfigCache == null) {
				systemConfigCache = readConfig(SYSTEM_CONFIG_PATH);
			}
			
			// For client "foo" and version "5.1" the key is "foo-5.1"; a config line
			// foo-5.1:/opt/c then yields /opt/c as installDir.
			String clientIndexVer = clientName + "-" + version;
			String installDir = systemConfigCache.get(clientIndexVer);
			if (installDir == null) return null;
			
			return findBinary(installDir, version);
		} catch (IOException e) {
			ClientLog.warn("Failed to read system install config", e);
			return null;
		}
	}
	
	public String findUserInstall(String version)
	{
		try {
			if (userConfigCache == null) {
				String userDir = System.getProperty("user.home");
		 		String sep = SystemPaths.getFileSeparator();
				userConfigCache = readConfig(userDir + sep + USER_CONFIG_PATH);
			}
			
			String clientIndexVer = clientName + "-" + version;
			String installDir = userConfigCache.get(clientIndexVer);
			if (installDir == null) return null;
			
			return findBinary(installDir, version);
		} catch (IOException e) {
			ClientLog.warn("Failed to read user install config", e);
			return null;
		}
	}

	protected Map<String, String> readConfig(String configPath) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		
		File configFile = new File(configPath);
		if (!configFile.exists() || !configFile.canRead()) return map;
		
		BufferedReader configReader = new BufferedReader(new FileReader(configFile));
		try {
			String line = null;
			while ((line = configReader.readLine()) != null) {
				// Limit 2 splits at the first colon only, so a value may itself hold colons; key
				// and value keep any surrounding spaces, and a repeated key keeps its last value.
				String[] parts = line.split(":", 2);
				// skip lines without a key:value separator
				if (parts.length < 2) continue;
				map.put(parts[0], parts[1]);
			}
		} finally {
			configReader.close();
		}
		return map;
	}

}
