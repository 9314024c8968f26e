package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.proxy.ProxyResolver;
import com.lorranix.tta.client.tcc.lwplugin.util.ClientConfig;
import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;
import com.lorranix.tta.client.tcc.lwplugin.util.ConfigException;
import com.lorranix.tta.client.tcc.lwplugin.util.LogSource;
import com.lorranix.tta.client.tcc.lwplugin.util.ResourceMessages;
import com.lorranix.tta.client.tcc.lwplugin.util.SystemPaths;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

/**
 * This class is instantiated by an applet.  It provides methods for starting
 * the client and passing it information (port, cookie etc) over
 * a socket connection.
 *
 */
public final class TccHelper extends ClientConfig implements Runnable {
	/* Applet parameters */
	private static final String TCC_URL_PARAM		= "TCCURL";
	private static final String OBJECT_NAME_PARAM	= "ObjectName";
	private static final String HELPER_ID_PARAM		= "HelperID";
	private static final String TRANSACTION_ID_PARAM = "TransactionID";
	private static final String TCC_ARCHIVE_PARAM	= "TCCArchive";
	private static final String TCC_CLASS_PARAM		= "TCCClass";
	private static final String BASE_ROUTE_PARAM	= "BaseRoute";
	private static final String START_TCC_PARAM		= "StartTCC";
	private static final String FAILED_CONNECTION_URL_PARAM = "FailedConnectionURL";
	private static final String TCC_ARCH_PARAM		= "TCCArch";

	/**
	 * Stages of finding a client; downloadAttempt only ever moves forward. FIND_CURRENT looks for the
	 * current version, DOWNLOAD_TRIED means a download has been tried, and FIND_COMPAT falls back to
	 * compatible versions. Because it never goes back, the search always ends.
	 */
	private static final int FIND_CURRENT = 0;
	private static final int DOWNLOAD_TRIED = 1;
	private static final int FIND_COMPAT = 2;
	
	// stage of the attempts to obtain a client
	private int downloadAttempt = FIND_CURRENT;

	// error key
	private static final String NO_CLIENT = "noclient";

	/* Package name where we get resources from */
	private static final String RESOURCES_CLASS =  "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources";

	/* Resource path of the client executable handed to the download helper */
	private static final String TCC_EXE_PATH =  "com/lorranix/tta/client/tcc/tcc/tcc.exe";

	public static final String JAVASCRIPT_PREFIX = "javascript:";

	/**
	 * Static, so once JavaScript fails, every helper in this JVM skips the JSObject path from then
	 * on.
	 */
	private static boolean jsUnavailable = false;
	private static final int KIND_WINDOWS = 1;
	private static final int KIND_ARCHIVE = 2;
	private static final int KIND_OTHER = 3;
	private static final int KIND_UNIX = 4;

	private static String COMPRESSED_WIN_NAME = "tcc_comp.exe";
	private static String UNIX_SCRIPT_NAME = "ttatcc.sh";
	private static String WIN_EXE_NAME = "tcc.exe";
	private static String UNIX_BINARY_NAME = "ttatcc";
	
	private static final String CHECKSUM_ALGORITHM = "SHA-512";
	private static final int BUFFER_SIZE = 2048;
	
	/**
	 * Each non-empty line is "<arch>-<version>=<checksum>".
	 */
	private static final String CHECKSUM_RESOURCE = "com/oracle/sgd/client/client-checksums.dat";
	private static LogSource sharedLogSource = null ;
	private Map<String, String> checksums = null;
	private ArrayList<String> extraList = null;

	private Applet applet;
	private TccMessageHandler handler;
	private boolean inPlace;

	private URL					tccUrl;
	private String			helperId;
	private String			transactionId;
	private URL					archiveUrl;
	private TccConnection connection;
	private String			baseRoute;
	private String			tccClass;
	private String			objectName;
	private boolean			toldListeningPort;
	private boolean			startTcc;
	private String			preferredLanguage;
	private String			failedConnectionUrl;
	private ShowDocumentQueue showDocumentQueue;
	private List<String> installedClients = null;
	private List<String> checksumCandidates = null;
	private String tccArch;

	//List of steps on the client startup
	public static final int STATE_NONE = 0;
	public static final int STATE_DOWNLOAD = 1;
	public static final int STATE_VERIFY = 2;
	public static final int STATE_START = 3;
	public static final int STATE_DONE = 4;

	/**
	 * Indicates whether the specified applet expects to communicate with a
	 * desktop client application.
	 *
	 * @param applet the applet being checked
	 * @return true if the applet has either the parameter used to hold the
	 * URL to retrieve the client (<code>TCC_URL_PARAM</code>) or the
	 * <code>TCCPort</code> parameter.
	 */
	public static boolean isTccApplet(Applet applet) {
		// Either parameter marks the applet as one that talks to a desktop client.
		return ((applet.getParameter(TCC_URL_PARAM) != null) ||
				(applet.getParameter("TCCPort") != null));
	}

	/**
	 * Loads the specified url in the specified frame or window.
	 *
	 * @param targetApplet the applet used to load the url
	 * @param url the url
	 * @param target the frame or window to load the url in
	 */
	 public final void loadUrl(final Applet targetApplet, final String url, final String target) {
		try {
			
			// Handle javascript: pseudo-URLs
			if (url.startsWith(JAVASCRIPT_PREFIX) && !jsUnavailable) {
				try {
					JSObject win = JSObject.getWindow(targetApplet);
					String script = url.substring(JAVASCRIPT_PREFIX.length());

					win.eval(script);

					return;
				} catch (Exception e) {
					// Can happen if netscape.javascript.JSObject isn't in the applet jar.
					ClientLog.warn("Can't load netscape.javascript.JSObject.Will use " + JAVASCRIPT_PREFIX + " pseudo-URLs");
					jsUnavailable = true;
				}
			}

			showDocumentQueue.enqueueDocument(targetApplet, new URL(url), target);
		}	catch (Exception e) {
			// Any failure to load is logged, never thrown to the caller.
			ClientLog.warn("Caught the following while trying to load " + url + " in " + target, e);
		}
	}

	/**
	 * Constructor
	 * @param inApplet the applet that this is calling from
	 * @param handler the handler for receiving messages from the client
	 * @param inPlace whether the applet runs in place
	 */
	public TccHelper(Applet inApplet, TccMessageHandler handler, boolean inPlace) {
		applet = inApplet;
		this.handler = handler ;
		this.inPlace = inPlace;
		showDocumentQueue = new ShowDocumentQueue();
		try {
			loadParameters();
		} catch (Exception e) {
			// Parameter errors are only printed; the helper is still built, with the fields that
			// did not load left at their defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the helper's ID parameter
	 */
	public final String getHelperId() {
		return helperId;
	}

	/**
	 * Loads applet parameters
	 */
	private void loadParameters() {
		super.loadFromApplet(applet);

		// Each field is passed as its own default, and all of them are still unset when this runs
		// from the constructor.
		tccUrl = getAppletUrl(applet, TCC_URL_PARAM, tccUrl);
		helperId = getAppletParameter(applet, HELPER_ID_PARAM, helperId);
		transactionId = getAppletParameter(applet, TRANSACTION_ID_PARAM,
			transactionId);
		tccClass = getAppletParameter(applet, TCC_CLASS_PARAM, tccClass);
		objectName = getAppletParameter(applet, OBJECT_NAME_PARAM, objectName);
		archiveUrl = getAppletUrl(applet, TCC_ARCHIVE_PARAM,
			applet.getCodeBase(), archiveUrl);
		baseRoute = getAppletParameter(applet, BASE_ROUTE_PARAM, baseRoute);
		startTcc = getAppletBoolean(applet, START_TCC_PARAM, startTcc);
		preferredLanguage = getAppletParameter(applet, "PreferredLanguage", preferredLanguage);
		failedConnectionUrl = getAppletParameter(applet, FAILED_CONNECTION_URL_PARAM, failedConnectionUrl);
		tccArch = getAppletParameter(applet, TCC_ARCH_PARAM, tccArch);

		logParameters();
	}

	/**
	 * Writes the applet parameters to the log
	 */
	private void logParameters() {
		if (ClientLog.isLoggable(ClientLog.DEBUG_LEVEL)) {
			StringBuffer s = new StringBuffer("TCC Helper parameters\n");
			describe(s);
			ClientLog.debug(s.toString());
		}
	}

	 /**
	  * returns the java.util.ResourceBundle.getString style message generator
	  * associated with this class.
	  *
	  * @see com.lorranix.tta.client.tcc.lwplugin.util.ResourceMessages
	  */
	  @Override
	  public LogSource getLogSource() {
		  // Created once and shared by all helpers, using the preferred language of the first
		  // caller.
		  if (sharedLogSource == null) {
			  sharedLogSource = new ResourceMessages(RESOURCES_CLASS, "I0_TCC_Helper", getPreferredLanguage());
		  }

		  return sharedLogSource;
	  }

	/**
	 * Returns the name of the client directory for the specified version
	 * of the product.
	 *
	 * @param productVersion the product version
	 *
	 * @return the client directory name
	 * @throws ConfigException if there is no TCC directory
	 *
	 */
	public String clientDirFor(String productVersion) throws ConfigException {
		return
			getTccDirectory() + SystemPaths.getFileSeparator() +
			locator().relativeClientDir(productVersion);
	}

	/**
	 * Downloads the client package from the server to a local file
	 *
	 * @param outputFileName the name of the downloaded client package file (without path)
	 * @return whether or not the download succeeded
	 */
	
	private boolean downloadClient(String outputFileName) throws IOException, ConfigException {
		boolean result = false;
		
		String clientDir = clientDirFor(getProductVersion());
		
        File localDir =	new File(clientDir);
        
        // The client directory is created on demand; if it cannot be created, an error is reported
        // and nothing is downloaded.
        if (!localDir.exists() && !localDir.mkdirs()) {
        	Object[] localDirParam = new Object[1];
        	localDirParam[0] = localDir;
        	
        	reportError("E1_CannotInstallTCC", localDirParam);
        	return false;
        }
        
        // An existing client is renamed to "<path>.<millis>" before the new download, so an
        // unverified old file cannot be mistaken for the fresh one.
        if (isClientInstalled(installedFileName())) {
            // Warn about and move the existing installed client
            File old = new File(installedClientPath());
            long timeStamp = System.currentTimeMillis();

            ClientLog.log(ClientLog.WARNING_LEVEL, "Moving unverified client {0} to {1}.{2}", new Object[] {old, installedClientPath(), timeStamp} );
			old.renameTo(new File(installedClientPath() + "."   + timeStamp));
        }

		outputFileName = clientDir + SystemPaths.getFileSeparator() + outputFileName;
		ClientLog.log(ClientLog.DEBUG_LEVEL, "Downloading client to {0}...", outputFileName);
        try {
			// We need to use reflection here, so that we don't die if com.lorranix.tta.client.tcc.lwplugin.pluginH.ResourceDownloader
			// isn't present in the jar.
			Class cls = Class.forName("com.lorranix.tta.client.tcc.lwplugin.pluginH.ResourceDownloader");
			Object jarLoader = cls.newInstance();
			Class[] parameterTypes = new Class[] {String.class, String.class};
			Method m = cls.getMethod("copyResourceToFile", parameterTypes);
			Object[] arguments = new Object[] {TCC_EXE_PATH, outputFileName};
			
			// Any reflection failure, including a missing class, is logged and treated as a failed
			// download.
			result = ((Boolean)m.invoke(jarLoader, arguments)).booleanValue();
        } catch (Exception e) {
			ClientLog.warn("Caught the following while downloading: ", e);
		}

		if (!result) {
			ClientLog.log(ClientLog.WARNING_LEVEL, "Client download to {0} failed", outputFileName);
			return false;
		} else {
			ClientLog.debug("Download complete");
		}

		return result;
	}

	/**
	 * @return the kind of OS that we're running under
	 */
	private int osKind() {
		int result; 
		
		// The presence of tccUrl selects a native client and os.name chooses between Windows and
		// Unix. Otherwise archiveUrl selects a Java archive client. This is separate from
		// SystemPaths.getOsType, which drives the locator and execute.
		if (tccUrl != null) {
			String osName = System.getProperty("os.name");
			
			if (osName != null && osName.toLowerCase().startsWith("win")) {
				result = KIND_WINDOWS;
			} else {
				result = KIND_UNIX;
			}
		} else if (archiveUrl != null) {
			result = KIND_ARCHIVE;
		} else {
			result = KIND_OTHER;
		}
		return result;
	}

	/**
	 * @return where to download the client from
	 */
	private URL clientUrl() {
		URL result = null;

		switch (osKind()) {
			case KIND_WINDOWS:
			case KIND_UNIX:
				result = tccUrl;
				break;
			case KIND_ARCHIVE:
				result = archiveUrl;
				break;
		}

		return result;
	}

	/**
	 * @return the name of executable client to download on the server
	 */
	private String clientExeName() {
		String result = null;

		switch (osKind()) {
			case KIND_WINDOWS:
				result = WIN_EXE_NAME;
				break;
			case KIND_UNIX:
				result = UNIX_SCRIPT_NAME;
				break;
		}

		return result;
	}

	/**
	 * @return the name of the executable the client unarchives itself to
	 */
	private String installedFileName() {
		// Returns null for KIND_OTHER, which makes isClientInstalled false and installedClientPath
		// null.
		String result = null;

		switch (osKind()) {
			case KIND_WINDOWS:
				result = WIN_EXE_NAME;
				break;
			case KIND_ARCHIVE:
				result = SystemPaths.getFileName(archiveUrl);
				break;
			case KIND_UNIX:
				result = UNIX_BINARY_NAME;
				break;
		}
		return result;
	}

	/**
	 * @return a ClientLocator object to help locate client installations
	 */
	private ClientLocator locator() {
		ClientLocator result = null;

		switch (SystemPaths.getOsType()) {
			case SystemPaths.OS_WINDOWS:
				result = new WindowsClientLocator();
				break;
			case SystemPaths.OS_UNIX:
				result = new UnixClientLocator(tccArch);
				break;
			case SystemPaths.OS_MAC:
				result = new MacClientLocator();
				break;
		}

		return result;
	}

	/**
	 * @return the path to an installed client to start if one has been
	 * found locally.
	 */
	private String installedClientPath() {
		String installedFileName = installedFileName();
		
		if (installedFileName != null) {
			try {
				StringBuilder installedClientPath = new StringBuilder(clientDirFor(getProductVersion()));
				installedClientPath.append(SystemPaths.getFileSeparator());
				installedClientPath.append(installedFileName);
				return installedClientPath.toString();
			} catch (ConfigException ce) {
				return null;
			}
		}
		
		return null;
	}

	/**
	 * @return the compressed archive filename
	 */
	private String archiveName() {
		String result = null;
		
		switch (osKind()) {
			case KIND_WINDOWS:
				result = COMPRESSED_WIN_NAME;
				break;
			case KIND_UNIX:
				result = UNIX_SCRIPT_NAME;
				break;
		}
		
		return result;
	}

	/**
	 * @return the protocol, server and port of the server
	 */
	private String serverBaseUrl() throws MalformedURLException {
		String server = getServer();
		String result = null;

		if (server == null) {
			throw new MalformedURLException("No Server parameter");
		}

		try {
			if (server.indexOf(':') != -1) {
				URI u = new URI(server);
				if (u.getHost() == null) {
					u = new URI("//" + server);
				}
				String scheme = u.getScheme();

				if (isSsl() || (scheme != null && scheme.equals("sgdg"))) {
					result = "https://";
				} else {
					result = "http://";
				}

				result += u.getHost();

				if (u.getPort() != -1) {
					result += ":" + u.getPort();
				}
			}
		} catch (URISyntaxException e) {
		}

		if (result == null) {
			StringBuffer buf;
			if (isSsl()) {
				buf = new StringBuffer("https://");
			} else {
				buf = new StringBuffer("http://");
			}

			buf.append(server);
			buf.append(":");
			buf.append(getPort());
			
			result = buf.toString();
		}
		return result;
	}
	
	/**
	 * Checks if the given file exists in the client directory
	 *
	 * @return whether or not the file exists
	 */
	private boolean isClientInstalled(String filename) throws ConfigException {

		if (filename == null) {
			return false;
		}
		
		String localDir = clientDirFor(getProductVersion());
		filename = localDir + SystemPaths.getFileSeparator() + filename;
		boolean result = new File(filename).exists();
		ClientLog.log(ClientLog.DEBUG_LEVEL, "Client is installed at {0} : {1}", new Object[] {filename, result});
		return result;
	}

	/**
	 * Returns the check sum for a given client version if one has been recorded.
	 */
	private String checksumFor(String version) throws IOException {
		// The lookup key matches the format loaded by loadChecksums, for example
		// "<arch>-<version>".
		return checksums.get(tccArch + "-" + version);
	}


	/**
	 * Populates the class variable checksums
	 * from the checksum data in com/oracle/sgd/client/client-checksums.dat
	 */
	private void loadChecksums() {
		try {
			InputStream jarChecksums = TccHelper.class.getClassLoader().getResourceAsStream(CHECKSUM_RESOURCE);
			checksums = new HashMap<String, String>();
			if (jarChecksums == null) {
				ClientLog.warn("No client checksum data " + CHECKSUM_RESOURCE);
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(jarChecksums));
			try {
			ClientLog.debug("Loading client checksum data");
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				
				// The limit of 2 keeps any '=' after the first as part of the checksum.
				String[] parts = line.split("=", 2);
				
				// Only entries for this helper's tccArch are kept, so checksumFor keys share the
				// same "<arch>-" prefix.
				if (parts[0].startsWith(tccArch + "-")) {
					checksums.put(parts[0], parts[1]);
					ClientLog.log(ClientLog.DEBUG_LEVEL, "Loaded checksum for {0}", parts[0]);
				}
			}
			
			} finally {
				reader.close();
			}
			ClientLog.debug("Loaded client binary checksums");
		} catch (IOException e) {
			ClientLog.warn("Failed to load client compatibility data", e);
		}
	}

	/**
	 * @return a list of compatible client names (product versions) for the selected
	 * client architecture.
	 */
	private String[] compatClientNames() {
		ArrayList list = new ArrayList();
		
		for (String s : compatClientVersions) {
			if (s.startsWith(tccArch + "-")) {
				// Strips the architecture prefix, so "<arch>-<version>" becomes "<version>", the
				// form findClients and checksumFor expect.
				list.add(s.replaceAll(tccArch + "-", ""));
			}
		}
		
		String result[] = new String[list.size()];
		return (String[])list.toArray(result);
	}

	/**
	 * Verifies that the given file hashes to one of the given checksums.
	 *
	 * @param filename the name of the file to be verified
	 * @param checksums a list of acceptable checksums for this file
	 * @return true if the file hashes to one of the given checksums
	 */
	private static boolean verifyChecksum(String filename, List<String> checksums) throws FileNotFoundException, NoSuchAlgorithmException, IOException {
		// With no candidates nothing can match, so verification fails rather than passing.
		if (checksums == null || checksums.isEmpty()) {
			ClientLog.log(ClientLog.WARNING_LEVEL, "No checksums provided, unable to verify {0}", filename);
			return false;
		}
		
		MessageDigest messageDigest = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
		DigestInputStream digestInputStream = new DigestInputStream(new FileInputStream(filename), messageDigest);
		
		/* read the entire tcc file and generate a checksum */
		try {
			// Reading through the DigestInputStream feeds each byte read into messageDigest; the
			// buffer contents themselves are discarded.
			byte[] buf = new byte[BUFFER_SIZE];
			while (digestInputStream.read(buf, 0, BUFFER_SIZE) != -1);
		} finally {
			/* Ensure that the file is closed at all times */
			try {
				digestInputStream.close();
			} catch (IOException e) {
				ClientLog.warn("Failed to close checksum file: ", e);
			}
		}
		
		byte[] digest = messageDigest.digest();
		StringBuilder actualChecksum = new StringBuilder();
		
		for (byte b : digest) {
			// Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff". Single
			// digits are padded, so 10 becomes "0a". A SHA-512 digest of 64 bytes gives 128 hex
			// characters.
			String doubleChar = Integer.toHexString(0xFF & b);
			
			if (doubleChar.length() == 1) {
				actualChecksum.append("0");
			}
			
			actualChecksum.append(doubleChar);
		}
		
		String actualChecksumStr = actualChecksum.toString();
		ClientLog.log(ClientLog.DEBUG_LEVEL, "{0} checksum: {1}", new Object[] {filename, actualChecksumStr});
		
		for (String checksum : checksums) {
			// Candidates are compared ignoring case, so recorded checksums may use upper- or
			// lower-case hex.
			if (actualChecksumStr.equalsIgnoreCase(checksum)) {
				ClientLog.log(ClientLog.DEBUG_LEVEL, "{0} verified by checksum", filename);
				return true;
			}
		}
		
		ClientLog.log(ClientLog.WARNING_LEVEL, "Failed checksum verification of {0}", filename);
		return false;
	}

	/**
	 * Searches for client installations or downloads.
	 *
	 * @return a List of objects which are either client installation directories
	 * or client executables.
	 */
	private List<String> findClients(final String[] clientNames) {
		List list = new ArrayList();

		// An empty or null list of names returns an empty list, which leads the caller to download
		// or give up.
		if (clientNames == null || clientNames.length == 0) {
			return list;    // return empty list
		}
		
		ClientLog.debug("Checking for clients");
		ClientLocator clientLocator = locator();
		
		for (String name : clientNames) {
			try {
				// Each version is searched in the download directory, then the user install, then
				// the system install. The list keeps that order, which startAnyClient follows. A
				// missing download directory skips only the first location.
				String path = clientLocator.findBinary(getTccDirectory(), name);
				
				if (path != null) {
					list.add(path);
				}
			} catch (ConfigException cce) {
				ClientLog.debug("No default/defined client downloads directory");
			}
			
			String userClient = clientLocator.findUserInstall(name);
			
			if (userClient != null) {
				list.add(userClient);
				ClientLog.log(ClientLog.DEBUG_LEVEL, "Added user installed client for {0}", name);
			}
			
			String sysWideClient = clientLocator.findSystemInstall(name);
			
			if (sysWideClient != null) {
				list.add(sysWideClient);
				ClientLog.log(ClientLog.DEBUG_LEVEL, "Added system installed client for {0}", name);
			}
		}
		
		if (ClientLog.isLoggable(ClientLog.DEBUG_LEVEL)) {
			ClientLog.log(ClientLog.DEBUG_LEVEL, "Found {0} client(s):", list.size());
			
			for (String client : (List<String>) list) {
				ClientLog.log(ClientLog.DEBUG_LEVEL, "    - {0}", client);
			}
		}
		
		return list;
	}

	/**
	 * Writes a -flag "param" to the StringBuffer "commandLine".
	 *
	 * @param commandLine the command line to which the new parameter will be added
	 * @param compareCommandLine an equivalent data structure to commandLine, containing
	 * just the parameters that were appended to commandLine, is suitable for passing
	 * to Runtime.exec(String[]) or ProcessBuilder(List<String>)
	 * @param paramName the name of the parameter to add
	 * @param paramValue the value of the parameter to add
	 */
	private void appendArg(final StringBuffer commandLine, final List<String> compareCommandLine, final String paramName, final String paramValue) {
		 // A null value adds neither the flag nor a value, so optional settings are simply left
		 // off.
		 if (paramValue != null) {
		 		appendFlag(commandLine, compareCommandLine, paramName);
				commandLine.append(' ');
				commandLine.append(shellQuote(paramValue));
				
				compareCommandLine.add(paramValue);
			}
	}

	/**
	 * Quotes a value so that a POSIX shell passes it on as a single literal word.
	 *
	 * @param value the value to quote
	 * @return the quoted value
	 */
	private static String shellQuote(final String value) {
		// Closes the single-quoted word, adds an escaped quote, then reopens it: it's becomes
		// 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	 /**
	 * As above, but for int parameter values.
	 *
	 */
	private void appendArg(final StringBuffer commandLine, final List<String> compareCommandLine, final String paramName, final int paramValue) {
		appendFlag(commandLine, compareCommandLine, paramName);
		// An int has no shell metacharacters, so plain double quotes are enough here.
		commandLine.append(" \"");
		commandLine.append(paramValue);
		commandLine.append('\"');
		compareCommandLine.add(Integer.toString(paramValue));
	}

	private void appendArg(final StringBuffer commandLine, final List<String> compareCommandLine, final String paramName, final Object paramValue) {
		appendArg(commandLine, compareCommandLine, paramName, paramValue == null ? null : paramValue.toString());
	}

	/**
	 * Writes a -flag to the StringBuffer "commandLine".
	 *
	 * @param commandLine the StringBuffer to which the new flag will be added
	 * @param compareCommandLine an equivalent data structure to commandLine, containing
	 * just the parameters that were appended to commandLine, is suitable for passing
	 * to Runtime.exec(String[]) or ProcessBuilder(List<String>)
	 * @param flag the name of the flag to add
	 */
	private void appendFlag(final StringBuffer commandLine, final List<String> compareCommandLine, final String flag) {
		// char + String concatenates, so "port" becomes "-port".
		String fullParam = '-' + flag;
		commandLine.append(' ').append(fullParam);
		compareCommandLine.add(fullParam);
	}

	/**
	 * Appends flags common to all client command lines.
	 *
	 * @param commandLine the command line to which the new flags will be added
	 * @param compareCommandLine an equivalent data structure to commandLine, containing
	 * just the parameters that were appended to commandLine, is suitable for passing
	 * to Runtime.exec(String[]) or ProcessBuilder(List<String>)
	 * @param clientPath the path to the client executable.  This is used to
	 * pass a "-code" flag to the client.
	 */
	private void appendCommonArgs(final StringBuffer commandLine, final List<String> compareCommandLine, final String clientPath) {

		/* On Mac the client gets the -psn flag */
		switch (SystemPaths.getOsType()) {
			// The Mac flag goes before all the other common flags.
			case SystemPaths.OS_MAC:
				 appendFlag(commandLine, compareCommandLine, "psn");
				 break;
			default:
				 break;
		}

		// The client receives the directory that holds its executable, not the executable path.
		String codePath = new File(clientPath).getParent();
		appendArg(commandLine, compareCommandLine, "server", getServer());
		// The int overload always adds -port, even when the port is 0.
		appendArg(commandLine, compareCommandLine, "port", getPort());
		appendArg(commandLine, compareCommandLine, "portfile", getPortFile());
		appendArg(commandLine, compareCommandLine, "connectioncookie",  getConnectionCookie());
		appendArg(commandLine, compareCommandLine, "code", codePath);
		appendArg(commandLine, compareCommandLine, "preferredlanguage", getPreferredLanguage());
				
		if (isSsl()) {
			appendFlag(commandLine, compareCommandLine, "secure");
		}
		
		if (baseRoute != null &&  baseRoute.length() != 0) {
			appendArg(commandLine, compareCommandLine, "baseroute", baseRoute);
		}
		
		if (isFirewallTraversal()) {
			 appendFlag(commandLine, compareCommandLine, "firewalltraversal");
		}
		
		/* Ask the client to use Java */
		appendFlag(commandLine, compareCommandLine, "use-java");
		appendFlag(commandLine, compareCommandLine, "nostartimmediate");

		/* Add additional command line arguments */
		String cmdArgs = getTccArgs();
		if (cmdArgs != null) {
			// Extra arguments are split on whitespace and each token is quoted separately, so a
			// single argument cannot contain spaces.
			StringTokenizer tokens = new StringTokenizer(cmdArgs);
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				commandLine.append(' ');
				commandLine.append(shellQuote(token));
				compareCommandLine.add(token);
			}
		}
	}

	/**
	 * Tries to start clients from the list "installedClients". Failing that, it
	 * returns false.
	 *
	 * Clients that fail to execute or whose checksums don't match are skipped.
	 *
	 * @return whether or not a client was started.
	 */
	private boolean startAnyClient() throws IOException {

		if (installedClients.isEmpty()) {
			ClientLog.debug("No clients available to start");
			return false;
		}
		
		// Clients are tried in list order and the first one that starts wins.
		for (String clientPath : installedClients) {
			if (startClient(clientPath)) {
				ClientLog.log(ClientLog.DEBUG_LEVEL, "Started client {0}", clientPath);
				return true;
			}
			
			ClientLog.log(ClientLog.DEBUG_LEVEL, "Failed to start {0}", clientPath);
		}

		ClientLog.debug("Could not find a valid client");
		return false;
	}

	/**
	 * @return Whether or not we started a client successfully
	 */
	private boolean startClient(String clientPath) throws IOException {
		if (clientPath == null) {
			return false;
		}

		List args =	new ArrayList();
		StringBuffer commandLine = new StringBuffer();
		
		/* Try to execute the client binary (if any) */
		switch (osKind()) {
			// Falls through on purpose: Windows and Unix build the same command. Only the sh path
			// runs commandLine; on Windows execute runs args directly.
			case KIND_WINDOWS:
				// Put the path in quotes:  Windows pathnames can contain characters that will 
				// be interpreted by the command line
			case KIND_UNIX:
				commandLine.append(shellQuote(clientPath));
				
				args.add(clientPath);
				break;
				
			case KIND_ARCHIVE:
				commandLine.append("java");
				args.add("java");
				appendArg(commandLine, args, "classpath", clientPath);
				commandLine.append(' ');
				// tccClass may use '/' separators; for example "a/b/Main" becomes the class name
				// "a.b.Main".
				commandLine.append(shellQuote(tccClass.replace('/', '.')));
				args.add(tccClass.replace('/', '.'));
				break;
				
			case KIND_OTHER:
			default:
				commandLine = null;
		}

		if (commandLine != null) {
			appendCommonArgs(commandLine, args, clientPath);

			try {
				// The checksum is checked after the command is built and before anything runs. A
				// mismatch makes startAnyClient move on to the next candidate.
				if (!verifyChecksum(clientPath, checksumCandidates)) {
					ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to verify client {0}", clientPath);
					return false;
				}
			} catch (Exception e) {
				ClientLog.warn("Failed to verify client", e);
				return false;
			}

			ClientLog.log(ClientLog.DEBUG_LEVEL, "About to run: {0}", commandLine);

			// An IOException from execute propagates to run and ends the whole attempt instead of
			// trying the next client.
			if (!execute(commandLine.toString(), (String[])args.toArray(new String[args.size()]))) {
				ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to start client {0}", commandLine);
				return false;
			}

			ClientLog.debug("... done");
			return true;
		}

		return false;
	}

	/** 
	 * Executes a command in an OS independent manner
	 * @param commandLine the command line 
	 * @param commandArgs the arguments in an array.  Both are needed as the
	 * command line is written to a shell on Mac and Unix, and the arguments
	 * are run directly on Windows.
	 */	
	private boolean execute(final String commandLine, final String[] commandArgs) throws IOException {
		Process process = null;
		
		/* Try to execute the client binary (if any) */
		switch (SystemPaths.getOsType()) {
			case SystemPaths.OS_WINDOWS:
				try {
					// A failure to spawn is reported as false rather than thrown.
					process = Runtime.getRuntime().exec(commandArgs);
				} catch (Exception e) {
					process = null;
				}
				break;
				
			case SystemPaths.OS_UNIX:
			case SystemPaths.OS_MAC:
				// The command line is written to the standard input of a new sh. A true result
				// therefore means the shell started, not that the client did; readiness is shown
				// later by the port file.
				process = Runtime.getRuntime().exec("sh");
				
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
				out.write(commandLine);
				out.newLine();
				out.flush();
				
				try {
				  out.close();
				} catch (Exception ex) {
					// Exception return from close of stream dumping to the shell
				  // We can ignore this exception.
				}
				
				break;
				
			default:
				break;
		}
		
		// No process is created for OS types other than 1 to 3, so they always report failure.
		return (process != null);
	}

	/**
	 * Decompresses the downloaded client archive in the client directory.
	 *
	 * @return success or failure
	 */
	private boolean decompressClient() throws IOException, ConfigException {
		boolean poll = false;
		boolean newProcessGroup = false;
		String fileName = archiveName();

		if (!isClientInstalled(fileName)) {
			return false;
		}

		fileName = clientDirFor(getProductVersion()) + SystemPaths.getFileSeparator() + fileName;
		ClientLog.log(ClientLog.DEBUG_LEVEL, "About to decompress {0}...", fileName);
		String[] command = null;
		
		switch (SystemPaths.getOsType()) {
			case SystemPaths.OS_UNIX:
			case SystemPaths.OS_MAC:
				newProcessGroup = true;
				// Paths are passed as positional parameters so the shell does not interpret them
				command = new String[] { "sh", "-c", "cd \"$1\"; chmod +x \"$2\"; \"$2\"", "sh", clientDirFor(getProductVersion()), fileName };
				break;	
			default:
			// It's a .exe
			command = new String[] { fileName };
		}
		
		Process decompressProcess = Runtime.getRuntime().exec(command);
		int returnCode = -1;

		try {
			if (poll && newProcessGroup) {
				for (int n = 0; n < 10; n++) {
					Thread.sleep(1500);
					
					if (isClientInstalled(installedFileName())) {
						returnCode = 0;
						break;
					}
				}
			} else {
				// Waits for the decompressor to exit; its exit code is only logged.
				returnCode = decompressProcess.waitFor();
			}
		} catch (InterruptedException ex) {
			returnCode = -1;
		}

		ClientLog.log(ClientLog.DEBUG_LEVEL, "... done.  Exit code was {0}", returnCode);
		/* Remove the compressed file */
		ClientLog.log(ClientLog.DEBUG_LEVEL, "Removing {0}...", fileName);
		// The archive is deleted whatever the outcome.
		ClientLog.log(ClientLog.DEBUG_LEVEL, "... {0}", new File(fileName).delete());
		
		// Success depends only on whether the expected executable now exists, not on the exit
		// code.
		if (isClientInstalled(installedFileName())) {
			return true;
		} else {
			reportError("E0_TCCInstallationFailed");
			return false;
		}
	}

	/**
	 * Waits for the port file to be created and reads it.
	 *
	 * @return success or failure
	 */
	private boolean waitForPortFile() {
		boolean result = false;

		File portFile = getPortFile();
		
		if (portFile == null) {
			ClientLog.warn("Port file is not defined");
			return false;
		}

		// Up to 60 checks one second apart, about a minute in total. An interrupted sleep is
		// ignored, so the loop still counts down.
		int n = 60;
		while (n > 0 && !result) {
			if (portFile.exists()) {
				// The file may exist before its contents are written; an unreadable port leads to
				// another try.
				result = readPortFile(portFile);
				
				if (result) {
					return true;
				}
			}
			
			try {
			   ClientLog.log(ClientLog.DEBUG_LEVEL, "{0} does not exist.  Waiting for {1}ms, {2} attempts left", new Object[] {portFile, 1000, n});
			   Thread.sleep(1000);
			} catch (InterruptedException ex) { }
			
			n--;
		}
		
		if (!result) {
			reportError("E0_TCCInstallationFailed");
		}

		return result;
	}

	/**
	 * Read values from the port file.
	 *
	 * @param portFile a File object representing the path to the port file.
	 * @return true if a port number has been successfully read.
	 */
	private boolean readPortFile(File portFile) {
		boolean result = false;
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(portFile));
			// Only the first line is used. An empty file yields null, which parseInt rejects with
			// NumberFormatException, so it counts as not ready.
			String portStr = br.readLine();

			try {
				setTccPort(Integer.parseInt(portStr));
				ClientLog.log(ClientLog.DEBUG_LEVEL, "Read SO port {0}", getTccPort());
				result = true;
			} catch (NumberFormatException nfe) {
				ClientLog.warn("No valid TCC port");
			}
		} catch (IOException ioe) {
			ClientLog.warn("Caught the following while trying to open " + portFile, ioe);
		}

		try {
			if (br != null) {
				br.close();
			}
		} catch(Exception ignore) { }

		return result;
	}

	/**
	 * Opens a connection to the client.
	 * @return success or failure
	 */
	private boolean connectToClient() {
		boolean result = false;
		int port = getTccPort();

		// A port of zero or less is never connected to; the error is reported with that port.
		if (port > 0) {
			try {
				connection = new TccConnection(handler, port);
				result = true;
			} catch (Exception ex) {
				ClientLog.warn(ex);
			}
		}

		if (!result) {
			reportError("E1_CannotConnectToTCC", new Object[] { Integer.valueOf(port) });
		}

		return result;
	}

	/**
	 * Sends the initial message to the client.
	 *
	 * @return success or failure
	 */
	private boolean sendInit() {
		boolean result = true;

		try {
			/* Initialize the helper */
			SoapMethodCall helperInitMessage = new SoapMethodCall("ns1:helperInit");
			
			if (getConnectionCookie() != null) {
				helperInitMessage.putString("connectioncookie",  getConnectionCookie());
			}
			
			if (helperId != null) {
				helperInitMessage.putString("helperid", helperId);
			}
			
			helperInitMessage.putString("inplace", inPlace ? "runs" : "none");
			helperInitMessage.putBoolean("secure", isSsl());
			
			if (getServer() != null) {
				helperInitMessage.putString("server", getServer());
			}
			
			if (getPort() > 0) {
				helperInitMessage.putInt("port", getPort());
			}
			
			if (baseRoute != null) {
				helperInitMessage.putString("baseroute", baseRoute);
			}
			
			if (failedConnectionUrl != null) {
				helperInitMessage.putString("failedconnectionurl", failedConnectionUrl);
			}
			
			if (installedClientPath() != null) {
				helperInitMessage.putString("code", installedClientPath());
			}
			
			// toldListeningPort is true only when the port was supplied up front.
			helperInitMessage.putBoolean("tccroaming", isRoaming());
			
			/* Informs the TCC that a list of listening port files has been specified */
			helperInitMessage.putBoolean("toldlisteningport", toldListeningPort);
			
			/* Tell the TCC that we have already checked compatibility */
			helperInitMessage.putBoolean("compatchecked", true);
			
			/* Tell the TCC where the jar file was downloaded from */
			try {
				helperInitMessage.putString("codebase", applet.getCodeBase().toString());
			} catch (NullPointerException npe) {
				// No codebase
			}
			
			helperInitMessage.putBoolean("firewalltraversal", isFirewallTraversal());

			/* Ask the client to use Java */
			helperInitMessage.putBoolean("use-java", true);
			
			/* Tell the client about proxy settings */
			String serverUrl =  null;
			String proxyHost = null;
			int proxyPort = 0;
			String proxyType = null;

			try {
				serverUrl = serverBaseUrl();
				
				ProxyResolver proxyConfig = new ProxyResolver(serverUrl);
				proxyHost = proxyConfig.getHost();
				proxyPort = proxyConfig.getPort();
				proxyType = proxyConfig.getProxyType();
				
				if (proxyHost != null) {
					helperInitMessage.putString("proxyserver", proxyHost);
					helperInitMessage.putInt("proxyport", proxyPort);
					helperInitMessage.putString("proxytype", proxyType);
				}
			} catch (MalformedURLException  e) {
				// Same fallback as in run: the applet code base is used when the server address is
				// not a valid URL.
				try {
					serverUrl = applet.getCodeBase().toString();

					ProxyResolver proxyConfig = new ProxyResolver(serverUrl);
					proxyHost = proxyConfig.getHost();
					proxyPort = proxyConfig.getPort();
					proxyType = proxyConfig.getProxyType();
					
					if (proxyHost != null) {
						helperInitMessage.putString("proxyserver", proxyHost);
						helperInitMessage.putInt("proxyport", proxyPort);
						helperInitMessage.putString("proxytype", proxyType);
					}
				} catch (MalformedURLException ignore) {}
			}

			SoapPostRequest packet = new SoapPostRequest(helperInitMessage.toElement());
			connection.sendPacket(packet);
		} catch (Exception ex) {
			ClientLog.warn("Sending init failed", ex);
			result = false;
		}

		return result;
	}

	/**
	 * Sends launch message to the client.
	 *
	 * @return success or failure
	 */
	private boolean sendLaunchReady() {
		boolean result = true;

		try {
			// Mirrors the check in state 8, which only enters state 10 with a non-empty
			// objectName.
			if (objectName == null || objectName.equals("")) {
				return false;
			}
			
			SoapMethodCall launchMessage = new SoapMethodCall("ns1:helperLaunchReady");
			launchMessage.putString("helperrequestid", transactionId);
			SoapPostRequest packet = new SoapPostRequest(launchMessage.toElement());

			connection.sendPacket(packet);
		} catch (Exception ex) {
			ClientLog.warn("Sending launch failed", ex);
			result = false;
		}

		return result;
	}

	/**
	 *  Sends a doLaunch response to the TCC.  This is used in inPlace mode
	 *  to tell the TCC to stream in the applet.
	 *
	 * @return success or failure
	 */
	public boolean sendDoLaunchResponse(String messageID, boolean response) {
		boolean result = true;
		// Can be called before a connection exists; the resulting exception is caught and reported
		// as false.
		try {
			SoapReplyMessage launchMessage = new SoapReplyMessage("ns1:doLaunch");
			launchMessage.addBoolean("success", response);
			HttpResponse responsePacket = new HttpResponse(launchMessage.toElement());
			if (messageID != null) {
				responsePacket.setHeader("Message-Id", messageID);
			}
			connection.sendPacket(responsePacket);
		} catch (Exception ex) {
			ClientLog.warn("Caught the following while sending doLaunchResponse", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Sends launch terminated message to the TCC.
	 *
	 * @return success or failure
	 */
	public boolean sendLaunchTerminated() {
		boolean result = true;
		try {
			SoapMethodCall launchMessage = new SoapMethodCall("ns1:helperLaunchTerminated");
			SoapPostRequest packet = new SoapPostRequest(launchMessage.toElement());

			connection.sendPacket(packet);
		} catch (Exception ex) {
			ClientLog.warn("Failed to send launchTerminated", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Sends aged password message to the TCC.
	 *
	 * @return success or failure
	 */
	public boolean sendAgedPassword() {
		boolean result = true;
		try {
			SoapMethodCall agedPasswordMessage = new SoapMethodCall("ns1:helperAgedPassword");
			SoapPostRequest packet = new SoapPostRequest(agedPasswordMessage.toElement());
			connection.sendPacket(packet);
		} catch (Exception ex) {
		ClientLog.warn("Failed to send aged password", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Appends the values set by setters to the string buffer.
	 *
	 * @param s the string buffer object to append to
	 */
	@Override
	protected void describe(StringBuffer s) {
		super.describe(s);
		
		appendField(s,  "TCCURL",  tccUrl);
		appendField(s,  "HelperID",  helperId);
		appendField(s,  "TransactionID",  transactionId);
		appendField(s,  "ObjectName",  objectName);
		appendField(s,  "TCCArchive",  archiveUrl);
		appendField(s,  "BaseRoute",  baseRoute);
		appendField(s,  "StartTCC",  startTcc);
		appendField(s,  "PreferredLanguage",  preferredLanguage);
		appendField(s,  "FailedConnectionURL",  failedConnectionUrl);
		appendField(s,  "TCCArch",  tccArch);
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			// Clearing the field makes a second call do nothing.
			connection = null;
		}
	}

	/**
	 * Show an embedded error page to the user
	 *
	 * @param err a constant from the error list in this code
	 */
	protected void showErrorPage(String err) {
		// err is added to the query string without encoding, so it must already be URL-safe.
		String args = "err=" + err;
		// The error page is resolved relative to the applet code base, for example
		// ".../../../resources/jsp/errorclient.jsp?err=noclient", and replaces the current page.
		String errorPage = applet.getCodeBase().toString() + "../../resources/jsp/errorclient.jsp?" + args;

		try {
			applet.getAppletContext().showDocument(new URL(errorPage), "_self");
		} catch (MalformedURLException e) {
			ClientLog.warn("Failed to load error page " + errorPage, e);
		}
	}

	/**
	 * Thread run method.  This executes the stuff that can block so that
	 * the applet doesn't hang until it is run.
	 *
	 * States: -1 error, 0 choose a client, 1 download, 3 start client,
	 * 4 decompress, 5 finished, 6 wait for port file, 7 connect,
	 * 8 send init, 9 read packets, 10 send launch.
	 */
	@Override
	public void run() {
		String serverUrl = null;
		
		/* Tell the client about proxy settings */
		try {
			// Proxy settings are applied first so they are in place before any download or
			// connection step. If the server address cannot be turned into a URL, the applet code
			// base is used instead.
			serverUrl = serverBaseUrl();
			
			ProxyResolver proxyConfig = new ProxyResolver(serverUrl);
			proxyConfig.apply();
		} catch (MalformedURLException  e) {
			try {
				serverUrl = applet.getCodeBase().toString();
				
				ProxyResolver proxyConfig = new ProxyResolver(serverUrl);
				proxyConfig.apply();
			} catch (MalformedURLException ignore) {}
		}

		int state = 0;

		// Checksums are loaded only when this helper may start a client. checksumFor must not be
		// reached otherwise, because checksums stays null.
		if (startTcc) {
			/* Load checksum data for the client compatibility data */
			loadChecksums();
		}
		
		// Runs the start-up state machine until state 5. Every failure path goes to -1, which logs
		// and moves to 5, so an error ends the thread instead of retrying. Any exception thrown in
		// a step also lands in -1.
		while (true) {
			try {
				switch(state) {
					case -1:
						ClientLog.warn("An error occured.  Terminating");
						state = 5;
						break;
					// A known TCC port skips discovery and startup entirely. toldListeningPort
					// records this for the init message.
					case 0:
						/* Keep trying to start the TCC */
						if (getTccPort() > 0) {
							/* Bypass, we already know what port to use */
							toldListeningPort = true;
							state = 7;
							break;
						}
						
						// Without a port or a port file there is no way to reach a client, so this
						// ends in the error state.
						if (getPortFile() != null) {
							/* There is an SO port file to read, so check whether to start the TCC or not */
							if (startTcc) {
								ClientLog.debug("Init starting the TCC");
								
								// State 0 is only reached with FIND_CURRENT or FIND_COMPAT, because
								// every path that leaves DOWNLOAD_TRIED sets FIND_COMPAT before returning
								// here. The empty branch below is therefore never entered.
								if (downloadAttempt == FIND_CURRENT) {
									/* Try to locate the current version */
									ClientLog.debug("Searching for an installed client");
									
									String[] productVersions = new String[1];
									productVersions[0] = getProductVersion();
									installedClients = findClients(productVersions);
									
									checksumCandidates = new ArrayList();
									// checksumFor returns null when no checksum is recorded for
									// this architecture and version. A null candidate never
									// matches in verifyChecksum, so such a client is never
									// started.
									checksumCandidates.add(checksumFor(getProductVersion()));
									
									if (installedClients.size() > 0) {
										/* Try starting client(s) */
										ClientLog.debug("Found installed client(s)");
										state = 3;
									} else {
										/* Current version not installed, download client */
										ClientLog.debug("No matching client found, downloading.");
										state = 1;
										downloadAttempt = DOWNLOAD_TRIED;
									}
								} else if (downloadAttempt == FIND_COMPAT) {
									/*
									 * If we reach here, then we cannot use the current version
									 * of the client for some other reason.  Try compatible
									 * versions that are downloaded or installed
									 */
									ClientLog.debug("Searching for compat client");
									
									String[] compatClientNames = compatClientNames();
									installedClients = findClients(compatClientNames);
									// This list is reused rather than replaced; it always exists
									// here because FIND_COMPAT is only reached after the FIND_CURRENT
									// branch created it.
									checksumCandidates.clear();
									
									for (String name: compatClientNames) {
										checksumCandidates.add(checksumFor(name));
									}
									
									if (installedClients.size() > 0) {
										ClientLog.debug("Starting compat client(s)");
										
										/* Try starting client(s) */
										state = 3;
									} else {
										ClientLog.warn("Unable to find compatible clients");
										showErrorPage(NO_CLIENT);
										
										/* Compatible versions not installed, cannot recover */
										state = -1;
									}
								} else {
									/*
									  * There should be no more possibilities.  We should never
									  * reach this point.
									  */
								}
							} else {
								ClientLog.debug("This helper waits the TCC to start");
								/* Configured to wait for the TCC, so just read the port file */
								state = 6;
							}
						} else {
							/* No port file name? */
							ClientLog.warn("No TCC port or portfile specified.");
							state = -1;
						}
						
						break;
					case 1:
						if (downloadClient(clientExeName())) {
							// On Unix archiveName and clientExeName are both the script name, so a
							// successful download always goes on to decompress. On Windows the
							// downloaded tcc.exe is started directly unless a compressed archive
							// is also present.
							if (isClientInstalled(archiveName())) {
								/* A compressed client was downloaded, decompress it */
								state = 4;
							} else  if (isClientInstalled(installedFileName())) {
								/* Use the client executable */
								installedClients = new ArrayList();
								// The freshly downloaded client is still checked against the
								// candidates chosen at FIND_CURRENT, which hold the current version's
								// checksum.
								installedClients.add(installedClientPath());
								state = 3;
							} else {
								ClientLog.log(ClientLog.WARNING_LEVEL, "Downloaded files {0} or {1} not found", new Object[] {installedFileName(), archiveName()});
								/*
								 * If the client wasn't downloaded for some reason,
								 *  proceed to try compat options, if any
								 */
								state = 0;
								downloadAttempt = FIND_COMPAT;
							}
						} else {
							ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to download client to {0}", installedClientPath());
							
							/*
							 * If the client wasn't downloaded for some reason,
							 *  proceed to try compat options, if any
							 */
							state = 0;
							downloadAttempt = FIND_COMPAT;
						}

						break;
						
					case 3:
						if (startAnyClient()) {
							/* Started the client OK, wait for its port file */
							state = 6;
						} else {
							ClientLog.log(ClientLog.WARNING_LEVEL, "Could not start clients {0}", installedClients);
							// A failed start escalates one stage at a time: search, then download,
							// then compatible versions, then the error page.
							if (downloadAttempt == FIND_CURRENT) {
								/* Download client, if we haven't already been downloading */
								state = 1;
								downloadAttempt = DOWNLOAD_TRIED;
							} else if (downloadAttempt == DOWNLOAD_TRIED) {
								/*
								 * Look for some compatible client that is 
								 * installed or downloaded
								 */
								state = 0;
								downloadAttempt = FIND_COMPAT;
							} else {
								/* No way to recover */
								showErrorPage(NO_CLIENT);
								state = -1;
							}
						}

						break;
					case 4:
						if (decompressClient()) {
							installedClients = new ArrayList();
							installedClients.add(installedClientPath());
							state = 3;
						} else {
							ClientLog.warn("Client decompression failed");
							state = 0;
							downloadAttempt = FIND_COMPAT;
						}

						break;
					case 5:
						return;
					case 6:
						if (waitForPortFile()) {
							state = 7;
						} else {
							ClientLog.warn("Wait for port file failed");
							state = -1;
						}

						break;
					case 7:
						if (connectToClient()) {
							state = 8;
						} else {
							ClientLog.warn("Connecting to client failed");
							state = -1;
						}

						break;
					case 8:
						if (sendInit()) {
							if (objectName != null && !objectName.equals("")) {
								ClientLog.log(ClientLog.DEBUG_LEVEL, "Need to trigger launch of {0}", objectName);
								state = 10;
							} else {
								ClientLog.debug("No object to launch");
								state = 9;
							}
						} else {
							ClientLog.warn("Failed to send init to client");
							state = -1;
						}

						break;
					case 9:
						/* Read all of the incoming packets */
						if (connection != null) {
							// Blocks while the connection reads incoming packets; the helper
							// finishes only after this returns.
							connection.run();
							state = 5;
						} else {
							ClientLog.warn("Reading of incoming packets failed");
							state = -1;
						}
						break;
					case 10:
						if (sendLaunchReady()) {
							state = 9;
						} else {
							ClientLog.warn("Failed to send Launch to client");
							state = -1;
						}

						break;
					default:
						break;
				}
				
			} catch (ConfigException ce) {
				// A ConfigException means either the product version is missing or no client
				// directory is configured; the message reports whichever applies.
				reportError(getProductVersion() == null ? "E0_MissingVersionNumber" : "E0_NoTCCDirectory");
				state = -1;
			} catch (Exception ex ) {
				ClientLog.warn("Helper error", ex);
				state = -1;
			}
		}
	}
}
