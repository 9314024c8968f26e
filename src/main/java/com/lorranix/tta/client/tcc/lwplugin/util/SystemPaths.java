package com.lorranix.tta.client.tcc.lwplugin.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for OS detection, per-user temp directory lookup, path joining, URL decoding and
 * proxy connections.
 */
public final class SystemPaths {

	/* OS ID constants */
	public static final int OS_OTHER		= 0; /* any other OS */
	/**
	 * IDs returned by getOsType; the cache uses -1 for "not yet computed", so no ID may be
	 * negative.
	 */
	public static final int OS_WINDOWS		= 1; /* Windows */
	public static final int OS_UNIX			= 2; /* Unix, Linux and similar */
	public static final int OS_MAC			= 3; /* Mac OS X */

	protected static final String APP_DIR_NAME = ".lorranix";

	private static final String TEMP_DIR_NAME = "temp";
	private static final String LOCAL_SETTINGS_DIR_NAME = "Local Settings";
	private static final String APP_DATA_DIR_NAME = "Application Data";
	private static final String PRODUCT_DIR_NAME = "Oracle Secure Global Desktop";

	/* the maximum number of times to try to find a unique file name */
	private static final int MAX_TEMP_ATTEMPTS = 10;

	/* prefix for names */
	private static final String TEMP_NAME_PREFIX = "T";

	/* cached OS type, computed on first use */
	private static int osType = -1;

	/**
	 * Generate a suffix that will help with making a unique name
	 */
	private static String uniqueTempSuffix() {
		// The 17 ms pause is longer than the 10 ms resolution of the suffix, so back-to-back calls
		// in one thread usually get different names.
		try {

			/* wait a moment so that consecutive calls are less
			 * likely to produce the same name.
			 */
			Thread.currentThread().sleep(17);
		}
		catch (InterruptedException ie) {
			// we don't usually care
		}

		/* keeps 100ths of seconds, sufficient granularity and short */
		long sNow = (System.currentTimeMillis() / 10) & 0xfffffffL;
		// The value is masked to 28 bits, so the suffix is "T" plus at most 7 hex digits and
		// repeats about every 31 days. Example: 1234560 ms / 10 = 123456 = 0x1e240, giving
		// "T1e240".
		return TEMP_NAME_PREFIX + Long.toString(sNow, 16);
	}

	/**
	 * Generates a full path from 2 parts, inserting a separator
	 * if necessary.
	 */
	public static String joinPath(String p1, String p2) {

		// A separator is added only when p1 lacks one. "/tmp" or "/tmp/" with "x" both give
		// "/tmp/x", "" gives "/x", and a null p1 gives p2 alone.
		StringBuffer sb = new StringBuffer();
		String fsep = getFileSeparator();

		if (p1 != null) {
			sb.append(p1);
			if (!p1.endsWith(fsep)) {
				sb.append(fsep);
			}
		}

		sb.append(p2);

		return sb.toString();
	}

	/**
	 * Returns true if the give path names a directory that
	 * actually exists.
	 *
	 * @param path the string to be converted to a File and
	 *    checked for directority-ness
	 *
	 * @return true if {@code path} is an existing directory
	 *
	 * @exception NullPointerException if {@code path} is null
	 */
	public static boolean isExistingDirectory(String path) {
		File dir = new File(path);
		// Any exception from the checks, such as a SecurityException, is reported as false.
		try {
			if (dir.exists()
				&&
				dir.isDirectory())
			{
				return true;
			}
		}
		catch (Exception ok) {
			/* eg. security manager rejects something */
		}

		return false;
	}


	/**
	 * Return true if the application can actually write a file to {@code dir}.
	 */
	public static boolean canWriteToDirectory(String dir) {
		File junkFile = null;
		try {
			// Up to MAX_TEMP_ATTEMPTS (10) names are tried, about 170 ms at worst. If every name
			// exists, nothing is written and the result is false.
			for (int attempt = 0; attempt < MAX_TEMP_ATTEMPTS; attempt++) {
				String junk = joinPath(dir, uniqueTempSuffix());
				junkFile = new File(junk);
				if (junkFile.exists()) {
					junkFile = null;
				}
				else {
					break;
				}
			}
		}
		catch (SecurityException e) {
			// access denied
			junkFile = null;
		}
		
		boolean canWrite = false;
		// Writing a byte proves write access, not only the right to create an entry.
		if (junkFile != null) {
			try {
				RandomAccessFile f = new RandomAccessFile(junkFile, "rw");
				try {
					f.writeByte(32);
				}
				finally {
					f.close();
				}
				canWrite = true;
			}
			catch (IOException e) {
				// the directory is not writable
			}
			catch (SecurityException e) {
				// eg. security manager rejects access
			}
			// The probe file is deleted whether or not the write worked.
			try {
				junkFile.delete();
			}
			catch (SecurityException e) {
			}
		}

		return canWrite;
	}

	/**
	 * Try to create directory, then check that it is writable.
	 */
	private static boolean ensureDirectory(String dir) {
		if (dir != null) {
			/* reject paths where the part before an embedded
			 * blank already names an existing file
			 */
			int prevPos = 0;
			int spacePos;
			// Every prefix that ends before a blank must not exist. For "/home/a b c" the code
			// checks "/home/a" and "/home/a b", and rejects the path if either exists.
			while ( (spacePos = dir.indexOf(" ", prevPos)) != -1) {
				File ancestor = new File(dir.substring(0, spacePos));
				if (ancestor.exists())
					return false;
				prevPos = spacePos + 1;
			}
			
			File dirFile = new File(dir);
			try {
				if (dirFile.exists()) {
					if (!dirFile.isDirectory()) {
						return false;
					}
				}
				else { // create using mkdir
					// Only one level is created. The parent must already be a directory, so
					// missing intermediate directories make this candidate fail.
					String parent = dirFile.getParent();
					if (parent != null
						&&
						!(new File(parent).isDirectory()))
					{
						return false;
					}

					if (!dirFile.mkdir()) {
						return false;
					}
				}
			}
			catch (Exception ok) {
				/* eg. security manager rejects access to File */
				return false;
			}
		}

		// An existing directory must also pass the write probe.
		return canWriteToDirectory(dir);
	}

	/**
	 * Try to find a writable user-specific temporary directory on Windows, Unix and Mac.
	 *
	 * @param macDesktopOnly true to also try the "Application Data" temp directory on Windows
	 *
	 * @return  Full path to the first usable directory (for example "~/.lorranix" on Unix)
	 *          or null if none could be used.
	 */
	public static String findUserTempDir(boolean macDesktopOnly) {

		String userHome = System.getProperty("user.home");
		
		boolean isUnix = false;
		boolean isWindows = false;

		// Mac OS X shares the Unix home candidates. OS_OTHER gets only java.io.tmpdir.
		int osType = getOsType();
		if (osType == OS_UNIX) {
			isUnix = true;
		}
		else if (osType == OS_MAC) {
			isUnix = true; /* to have ~/.lorranix searched */
		}
		else if (osType == OS_WINDOWS) {
			isWindows = true;
		}

		/* Build up an array of directories to look at, in order. */
		String fileSep = getFileSeparator();
		List candidates = new ArrayList();

		if (isUnix) {
			// Try ~/.lorranix, then the home directory itself.
			candidates.add(userHome + fileSep + APP_DIR_NAME);
			candidates.add(userHome);
		}

		// Order matters: the first writable candidate wins. The Application Data entry, added only
		// when macDesktopOnly is true, comes before Local Settings.
		if (isWindows) {

			// Application Data area, only when requested
			if (macDesktopOnly) {
				candidates.add(
					userHome
					+ fileSep
					+ APP_DATA_DIR_NAME
					+ fileSep
					+ TEMP_DIR_NAME
					+ fileSep
					+ PRODUCT_DIR_NAME);
			}

			// Local Settings area
			candidates.add(
				userHome
				+ fileSep
				+ LOCAL_SETTINGS_DIR_NAME
				+ fileSep
				+ TEMP_DIR_NAME
				+ fileSep
				+ PRODUCT_DIR_NAME);

			/* directly under the user's home */
			candidates.add(userHome + fileSep + TEMP_DIR_NAME + fileSep + PRODUCT_DIR_NAME);
			candidates.add(userHome + fileSep + PRODUCT_DIR_NAME);
		}


		// java.io.tmpdir is the last resort on every OS. If the property cannot be read, it is
		// skipped.
		String root = null;
		try {
			root = System.getProperty("java.io.tmpdir");
		}
		catch (Exception e) {
			ClientLog.debug("Failed to read java.io.tmpdir " + e);
		}
		if (root != null) {
			candidates.add(root);
		}

		/* now try the candidates in order, return first that works */
		for (int i = 0; i < candidates.size(); i++) {
			String candidate = (String) candidates.get(i);
			if (ensureDirectory(candidate)) {
				ClientLog.log(ClientLog.DEBUG_LEVEL,
                          "User temp directory is: "
                          + candidate);
				return candidate;
			}
		}

		/* Unable to find a temporary folder for the list of directories */
		ClientLog.log(ClientLog.DEBUG_LEVEL,
						  "User temp directory is: null");
		// Callers must handle null when no candidate is usable.
		return null;
	}
	
	/**
	 * Returns the value of the {@code user.home} property.
	 *
	 * @return Value of {@code user.home}
	 */
	public static String getUserHome() {
		String userHome = System.getProperty("user.home");
		ClientLog.log(ClientLog.DEBUG_LEVEL, "User home directory is: " + userHome);
		return userHome;
	}


	/**
	 * Returns the file separator used on this OS.
	 */
	public static String getFileSeparator() {
		String fsep = System.getProperty("file.separator");
		if (fsep != null) {
			return fsep;
		}
		else {
			// Used only when file.separator is unset.
			if (getOsType() == OS_WINDOWS) {
				return "\\";
			}
			else {
				return "/";
			}
		}
	}


	/**
	 * Returns the part of the URL's file after the last slash,
	 * or the whole file if it has no slash or ends with one.
	 */
	public final static String getFileName(URL url) {
		// URL.getFile includes any query. "/a/f.jar?v=1" gives "f.jar?v=1", "/a/b/" comes back
		// whole, and "f.jar" stays "f.jar".
		String file = url.getFile();
		int where = file.lastIndexOf('/');
		if ((where >= 0)
			&&
			(where !=  file.length() - 1))
		{
			return file.substring(where + 1);
		}
		else {
			return file;
		}
	}
	
	/**
	 * URL-decodes the given string and returns the result. This includes all percent-escaped sequences,
	 * and pluses are converted to spaces.
	 *
	 * @param text string to be decoded
	 *
	 * @return the URL-decoded string
	 */
	public final static String urlDecode(String text) {
		// A null input gives "", never null.
		if (text == null) { return (""); }

		int originalLength = text.length();
		StringBuffer decodedText = new StringBuffer(originalLength);

		for (int i = 0; i < originalLength; i++) {
			char nextchar = text.charAt(i);

			switch (nextchar) {
			case '+':
				decodedText.append(' ');
				break;
			case '%':

				try {
					/* a '%' without two following characters is kept as it is */
					String digits = (i + 3 <= originalLength) ? text.substring(i + 1, i + 3) : null;

					if (digits != null) {
						// Each escape becomes one char with code 0 to 255, so "%41" gives "A".
						// Consecutive escapes are not combined into multi-byte characters.
						decodedText.append((char)Integer.parseInt(digits, 16));
						i += 2;
					} else {
						decodedText.append(nextchar);
					}

				} catch (NumberFormatException nfe) {
					ClientLog.warn(nfe);
					// For an escape such as "%zz", only the '%' is kept, and the following
					// characters are decoded normally.
					decodedText.append(nextchar);
				}

				break;
			default:
				decodedText.append(nextchar);
				break;
			}
		}

		return (decodedText.toString());
	} 
	
	/**
	 * Wraps str in double quotes and escapes only '"', so a"b becomes "a\"b". Backslashes are not
	 * escaped, and a null str throws NullPointerException.
	 */
	public static String quote(String str) {
		int length = str.length();
		StringBuffer b = new StringBuffer(length + 2);
		char c;
		b.append('"');
		for(int i = 0; i < length; i++) {
			c = str.charAt(i);
			switch (c) {
			case '"':
				b.append("\\\"");
				break;
			default:
				b.append(c);
			}
		}
		b.append('"');
		return b.toString();
	}

	/**
	 * Returns this system's OS type
	 */
	public final static int getOsType() {
		// Computed once and cached. Concurrent first calls may both compute it, but they store the
		// same value.
		if (osType < 0) {
			String osName = System.getProperty("os.name");
			ClientLog.debug("Read os.name = " + osName);
			// The prefix match is case-sensitive. Any name not listed, such as FreeBSD, becomes
			// OS_OTHER.
			if (osName.startsWith("Windows")) {
				osType = OS_WINDOWS;
			}
			else if (osName.startsWith("Mac OS X")) {
				osType = OS_MAC;
			}
			else if (osName.startsWith("Unix")
					 || osName.startsWith("UNIX")
					 || osName.startsWith("Linux")
					 || osName.startsWith("Sun")
					 || osName.startsWith("Solaris")
					 || osName.startsWith("AIX")
					 || osName.startsWith("HP-UX")
					 || osName.startsWith("IRIX")
					 || osName.startsWith("SCO_SV")
					 || osName.startsWith("SINIX")
					 || osName.startsWith("NetBSD"))
			{
				osType = OS_UNIX;
			}
			else {
				osType = OS_OTHER;
			}
		}

		return osType;
	}	
	
    /**
     * Tries each proxy from the default selector in order and returns the first connection,
     * already connected. It returns null if the list is empty or every attempt fails. A malformed
     * URL string throws URISyntaxException.
     */
    public final static URLConnection openViaProxy(String url) throws URISyntaxException {
    	// Get proxy for URL
    	URI websiteUri = new URI(url);
    	java.net.ProxySelector selector = java.net.ProxySelector.getDefault();
    	List<Proxy> proxies = selector.select(websiteUri);
    	URLConnection conn = null;

    	for(Proxy proxy : proxies) {
    		ClientLog.log(ClientLog.DEBUG_LEVEL, "Connecting to {0} with {1}", new Object[] {url, proxy});
    		try {
    			conn = new URL(url).openConnection(proxy);
    			conn.connect();
    			return conn;
    		} catch(IOException e) {
    			// MalformedURLException is an IOException, so it is logged here and the next proxy
    			// is tried.
    			ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to connect to {0} with {1} : {2}", new Object[] {url, proxy, e});
    			continue;
    		}
    	}
    	
    	return null;
    }
}
