package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.proxy.ProxyResolver;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.tcc.lwplugin.support.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.support.LocalizedMessages;
import com.lorranix.tta.client.tcc.lwplugin.support.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.support.PathUtil;
import com.lorranix.tta.client.tcc.lwplugin.util.ClientConfig;
import com.lorranix.tta.client.tcc.lwplugin.util.ConfigException;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSObject;

public final class TccHelper extends ClientConfig implements Runnable {
	private static String TCC_URL_PARAM             = "TCCURL";
	private static String OBJECT_NAME_PARAM         = "ObjectName";
	private static String HELPER_ID_PARAM           = "HelperID";
	private static String TRANSACTION_ID_PARAM      = "TransactionID";
	private static String TCC_ARCHIVE_PARAM         = "TCCArchive";
	private static String TCC_CLASS_PARAM           = "TCCClass";
	private static String BASE_ROUTE_PARAM          = "BaseRoute";
	private static String START_TCC_PARAM           = "StartTCC";
	private static String FAILED_CONNECTION_URL_PARAM = "FailedConnectionURL";
	
	private static final String HELPER_CLASS_NAME = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages2";
	private static final String TCC_EXE_PATH =
		"com/lorranix/tta/client/tcc/tcc/tcc.exe";
	public static final String JAVASCRIPT_PREFIX = "javascript:";
	
	private static boolean jsBridgeUnavailable = false;

	private static final int PLATFORM_WINDOWS = 1;
	private static final int PLATFORM_JAVA = 2;
	private static final int PLATFORM_MAC = 3;
	private static final int PLATFORM_UNIX = 4;

	private static String ARCHIVE_NAME_WINDOWS  = "tcc_comp.exe";
	private static String SCRIPT_NAME_UNIX      = "ttatcc.sh";
	private static String EXE_NAME_WINDOWS      = "tcc.exe";
	private static String BINARY_NAME_UNIX      = "ttatcc";

	private static MessageSource cachedHelperInfo = null;

	private Applet applet;
	private SoapEventHandler context;
	private boolean runInPlace;
	private URL tccUrl;
	private String helperId;
	private String transactionId;
	private URL tccArchiveUrl;
	private TccConnection connection;
	private String baseRoute;
	private String tccClass;
	private String objectName;
	private boolean listeningPortKnown;
	private boolean startTccOnHelper;
	private DocumentShowQueue pageLoader;
	private String failedConnectionUrl;
	private String preferredLanguage;
	
	public static final int STATE_NONE      = 0;
	public static final int STATE_PENDING   = 1;
	public static final int STATE_STARTED   = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_READY     = 4;

	public static final boolean isTccLaunch(Applet applet) {
		return (    applet.getParameter(TCC_URL_PARAM) != null
		         || applet.getParameter("TCCPort") != null
		       );
	}

	public final void loadUrl(Applet applet, String url, String target) {
		try {
			if (url.startsWith(JAVASCRIPT_PREFIX) && !jsBridgeUnavailable) {
				try {
					JSObject	window = JSObject.getWindow(applet);
					window.eval(url.substring(JAVASCRIPT_PREFIX.length()));
					return;
				}
				catch (Exception x) {
					DebugLog.error("Can't load netscape.javascript.JSObject."
							   + "Will use javascript: pseudo-URLs");
					jsBridgeUnavailable = true;
				}
			}

			pageLoader.enqueue(applet, new URL(url), target);
		}
		catch (Exception x) {
			DebugLog.errorWithCause("Caught the following while trying to load " + url
					   + " in " + target, x);
		}
	}

	public TccHelper(Applet applet, SoapEventHandler context,
					 boolean runInPlace) {
		this.applet = applet;
		this.context = context;
		this.runInPlace = runInPlace;
		pageLoader = new DocumentShowQueue();
		try {
			readParameters();
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	public final String getHelperId() {
		return helperId;
	}

	private void readParameters() {
		super.loadFromApplet(applet);

		tccUrl = getAppletUrl(applet, TCC_URL_PARAM, tccUrl);
		helperId = getAppletParameter(applet, HELPER_ID_PARAM, helperId);
		transactionId = getAppletParameter(applet, TRANSACTION_ID_PARAM, transactionId);
		tccClass = getAppletParameter(applet, TCC_CLASS_PARAM, tccClass);
		objectName = getAppletParameter(applet, OBJECT_NAME_PARAM, objectName);
		tccArchiveUrl = getAppletUrl(applet, TCC_ARCHIVE_PARAM, applet.getCodeBase(),
						  tccArchiveUrl);
		baseRoute = getAppletParameter(applet, BASE_ROUTE_PARAM, baseRoute);
		startTccOnHelper = getAppletBoolean(applet, START_TCC_PARAM, startTccOnHelper);
		preferredLanguage = getAppletParameter(applet, "PreferredLanguage", preferredLanguage);
		failedConnectionUrl = getAppletParameter(applet, FAILED_CONNECTION_URL_PARAM, 
				failedConnectionUrl);

		logParameters();
	}

	private void logParameters() {
		if (DebugLog.isLevelEnabled(4)) {
			StringBuffer	b = new StringBuffer("TCC Helper parameters\n");
			describe(b);
			DebugLog.trace(b.toString());
		}
	}

	@Override
	public MessageSource getLogSource() {
		if (cachedHelperInfo == null) {
			cachedHelperInfo = new LocalizedMessages(HELPER_CLASS_NAME,
				"I0_TCC_Helper", getPreferredLanguage());
		}
		return cachedHelperInfo;
	}
	
	private boolean installTcc(String destFileName) throws IOException, ConfigException {
		// the name of the file in which we'll save the TCC.
    	
		boolean result = false;
		String fileName = destFileName; 
		
		// make sure the target dir exists
		String destDirName = getTccDirectory();
		File destDir = new File(destDirName);
		if (! destDir.exists()) {
			if (! destDir.mkdirs()) {
				reportError("E1_CannotInstallTCC", new Object[] {destDir});
				return false;
			}
		}
		
		String destFullPath =   destDirName + 
								PathUtil.getFileSeparator() + 
								fileName;
				
		// the transfer class is loaded by name
		try {
			Class c = Class.forName("com.lorranix.tta.client.tcc.lwplugin.pluginH.ResourceDownloader");
			Object helper = c.newInstance();
			Method m = c.getMethod("copyResourceToFile", new Class[] {String.class, String.class}); 
			result = ((Boolean) m.invoke(helper, new Object[] { TCC_EXE_PATH, destFullPath })).booleanValue();	
		}
		catch (Exception x) {
			DebugLog.errorWithCause("Caught the following while transferring: ", x);
		}

        if (!result) {  
			String appletURL = applet.getCodeBase().toString(); 
			String destURL   = appletURL + "../../resources/jsp/errortccdownload.jsp"; 
			applet.getAppletContext().showDocument(new URL(destURL), "_self");
        	return false;
        }
        
		return result;
	}
	
	private int getPlatform() {
		if (tccUrl != null) {
			String osName = System.getProperty("os.name");
			if (osName != null && osName.toLowerCase().startsWith("win")) {
				return PLATFORM_WINDOWS;
			}

			return PLATFORM_UNIX;
		}
		
		if (tccArchiveUrl != null) {
			return PLATFORM_JAVA;
		}
		
		return PLATFORM_MAC;
	}
	
	//	The URL the TCC is obtained from
	private URL getLaunchUrl() {
		switch (getPlatform()) {
			case PLATFORM_WINDOWS:
			case PLATFORM_UNIX:
				return tccUrl;
			case PLATFORM_JAVA:
				return tccArchiveUrl;
			case PLATFORM_MAC:
			default:
				return null;
		}
	}
	
	//	The name we will save the launch script as
	private String getLauncherName() {
		switch (getPlatform()) {
			case PLATFORM_WINDOWS:
				return EXE_NAME_WINDOWS;
			case PLATFORM_UNIX:
				return SCRIPT_NAME_UNIX;
			case PLATFORM_JAVA:
			case PLATFORM_MAC:
			default:
				return null;
		}
	}
	
	//	The name we will call the TCC when we start it.
	private String getTccFileName() {
		switch (getPlatform()) {
			case PLATFORM_WINDOWS:
				return EXE_NAME_WINDOWS;
			case PLATFORM_JAVA:
				return PathUtil.getFileName(tccArchiveUrl);
			case PLATFORM_UNIX:
				return BINARY_NAME_UNIX;
			case PLATFORM_MAC:
			default:
				return null;
		}
	}
	
	private String getTccPath() {
		String fileName = getTccFileName();
		if (fileName != null) {
			try {
				StringBuffer path = new StringBuffer(getTccDirectory());
				path.append(PathUtil.getFileSeparator());
				path.append(fileName);
				return path.toString();
			}
			catch (ConfigException x) {
				//	Ignore -- return error
			}
		}
		return null;
	}
	
	private String getArchiveName() {
		switch (getPlatform()) {
			case PLATFORM_WINDOWS:
				return ARCHIVE_NAME_WINDOWS;
			case PLATFORM_UNIX:
				return SCRIPT_NAME_UNIX;
			case PLATFORM_MAC:
			case PLATFORM_JAVA:
			default:
				return null;
		}
	}
	
	private boolean isInstalled(String fileName) throws ConfigException {
		if (fileName == null) {
			return false;
		}
		
		String installDir = getTccDirectory();
		String fileSep = PathUtil.getFileSeparator();
		
		return new File(installDir + fileSep + fileName).exists();
	}
	
	private void appendOption(StringBuffer b, String name, String value) {
		if (value != null) {
			appendFlag(b, name);
			if (isShellPlatform()) {
				b.append(' ');
				b.append(shellQuote(value));
			}
			else {
				b.append(" \"");
				b.append(value);
				b.append('"');
			}
		}
	}

	private static boolean isShellPlatform() {
		int osType = PathUtil.getOsType();
		return osType == PathUtil.OS_UNIX || osType == PathUtil.OS_MAC;
	}

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	private void appendIntOption(StringBuffer b, String name, int value)  {
		appendFlag(b, name);
		b.append(" \"");
		b.append(value);
		b.append('"');
	}
	
	private void appendObjectOption(StringBuffer b, String name, Object value) {
		appendOption(b, name, value == null ? null : value.toString());
	}
	
	private void appendFlag(StringBuffer b, String name)  {
		b.append(" -");
		b.append(name);
	}
	
	private void appendCommonArgs(StringBuffer b) throws ConfigException {
		switch (PathUtil.getOsType()) {
			case PathUtil.OS_MAC:
				//	Mac OS only
				appendFlag(b, "psn");
				break;
			default:
				break;
		}
		appendOption(b, "server", getServer());
		appendIntOption(b, "port", getPort());
		appendObjectOption(b, "portfile", getPortFile());
		appendOption(b, "connectioncookie", getConnectionCookie());
		appendOption(b, "logdir", getTccDirectory());
		appendOption(b, "code", getTccPath());
		appendOption(b, "preferredlanguage", getPreferredLanguage());

		if (isSsl()) {
			appendFlag(b, "secure");
		}

		if (baseRoute != null && baseRoute.length() != 0) {
			appendOption(b, "baseroute", baseRoute);
		}

		if (isFirewallTraversal()) {
			appendFlag(b, "firewalltraversal");
		}

		appendFlag(b, "use-java");

		appendFlag(b, "nostartimmediate");
		
		String s = getTccArgs();
		if (s != null) {
			if (isShellPlatform()) {
				String[] tokens = s.trim().split("\\s+");
				for (int i = 0; i < tokens.length; ++i) {
					if (tokens[i].length() != 0) {
						b.append(" ");
						b.append(shellQuote(tokens[i]));
					}
				}
			}
			else {
				b.append(" ");
				b.append(s);
			}
		}
	}
	
	private boolean startTcc() throws IOException, ConfigException {
		String tccPath = getTccPath();
		if (tccPath != null) {
			StringBuffer b = new StringBuffer();
			switch (getPlatform()) {
				case PLATFORM_WINDOWS:
				case PLATFORM_UNIX:
					b.append(isShellPlatform() ? shellQuote(tccPath) : "\"" + tccPath + "\"");
					break;
				case PLATFORM_JAVA:
					b.append("java");
					appendOption(b, "classpath", tccPath);
					b.append(' ');
					String className = tccClass.replace('/','.');
					b.append(isShellPlatform() ? shellQuote(className) : className);
					break;
				case PLATFORM_MAC:
				default:
					b = null;
					break;
			}

			if (b != null) {
				appendCommonArgs(b);

				DebugLog.trace("About to run: " + b);
				if (runCommand(b.toString())) {
					DebugLog.trace("... done");
					return true;
				}
			
				String appletURL = applet.getCodeBase().toString(); 
				String destURL   = appletURL + "../../resources/jsp/errortccexec.jsp"; 
				applet.getAppletContext().showDocument(new URL(destURL), "_self");
				return false;
			}
		}

		reportError("E0_CannotStartTCC");
		return false;
	}
	
	private boolean runCommand(String cmd) throws IOException {
		Process p = null;
		
		switch (PathUtil.getOsType()) {
			case PathUtil.OS_WINDOWS:
				try {
					p = Runtime.getRuntime().exec(TempDirectories.splitQuoted(cmd));
				}
				catch (Exception e) {
					// an error occurred: ignore
					return false;
				}
				break;
			case PathUtil.OS_UNIX:
			case PathUtil.OS_MAC:
				//	run the command through a shell
				p = Runtime.getRuntime().exec("sh");
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
				writer.write(cmd);
				writer.newLine();
				writer.flush(); 
				try { writer.close(); } catch (Exception e) { };
				break;
			default:
				break;
		}
		
		return (p != null);	
	}
	
	private boolean decompressTcc() throws IOException, ConfigException {
		boolean maybeAsync = false;
		boolean usesShell = false;
		
		String tccArchiveName = getArchiveName();
		if (!isInstalled(tccArchiveName)) {
			return false;
		}
		
		String cmd = getTccDirectory() + PathUtil.getFileSeparator() + tccArchiveName;
		DebugLog.trace("About to decompress " + cmd + " ...");

		String[] executeCommands = null;  
		switch (PathUtil.getOsType()) {
			case PathUtil.OS_UNIX:
			case PathUtil.OS_MAC:
				usesShell = true;
				executeCommands = new String[] {
						"sh", "-c",
						"cd " + shellQuote(getTccDirectory()) + "; " + "chmod +x " + shellQuote(cmd) + "; " + shellQuote(cmd)
				}; 
				break; 
			default:
				executeCommands = new String[] { cmd };
				break; 
		}
		
		Process p = Runtime.getRuntime().exec(executeCommands);

		int exitCode = -1;
		try {
			if (maybeAsync && usesShell) {
				//	poll for the installed TCC instead of waiting for the
				//	process to exit
				for (int i = 0; i < 10; ++i) {
					Thread.sleep(1500);
					if (isInstalled(getTccFileName())) {
						exitCode = 0;
						break;
					}
				}
			}
			else {
				exitCode = p.waitFor();
			}
		}
		catch (InterruptedException x) {
			//	Ignore
		}
		
		DebugLog.trace("... done.  Exit code was " + exitCode);
		
		DebugLog.trace("Removing " + cmd + " ...");
		boolean result = (new File(cmd)).delete();
		DebugLog.trace("... " + (result ? "success" : "failure"));
		
		if (isInstalled(getTccFileName())) {
			return true;
		}

		reportError("E0_TCCInstallationFailed");
		return false;
	}

	private boolean waitForPortFile() {
		final int timeout = 1000;
		final int maxAttempts = 60;
		
		File portFile = getPortFile();
		if (portFile == null) {
			DebugLog.error("Port file is not defined");
			return false;
		}
		
		for (int i = maxAttempts; i > 0; --i) {
			if (portFile.exists()) {
				if (readPortFile(portFile)) {
					return true;
				}
			}
			
			try {
				DebugLog.trace(portFile + " does not exist.  Waiting for " +
					timeout	+ "ms, " + i + " attempts left");
				Thread.sleep(timeout);
			}
			catch (InterruptedException x) {
				//	Ignore
			}
		}
		
		reportError("E0_TCCInstallationFailed");
		return false;
	}

	private boolean readPortFile(File portFile) {
		boolean result = false;
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(portFile));
			String line = reader.readLine();
			try {
				setTccPort(Integer.parseInt(line));
				DebugLog.trace("Read SO port " + getTccPort());
				result = true;
			}
			catch (NumberFormatException x) {
				DebugLog.error("No valid TCC port");
			}
		}
		catch (IOException x) {
			DebugLog.errorWithCause("Caught the following while trying to open " + portFile, x);
		}

		try { reader.close(); } catch (Exception x) { }
		return result;
	}
	
	private boolean connectToHelper() {
		int port = getTccPort();

		if (port > 0) {
			try {
				connection = new TccConnection(context, port);
				return true;
			}
			catch (Exception x) {
				DebugLog.exception(x);
			}
		}
		
		reportError("E1_CannotConnectToTCC", new Object[] {Integer.valueOf(port)});

		return false;
	}
	
	private boolean sendInit() {
		try {
			SoapMethodCall params = new SoapMethodCall("ns1:helperInit");
			if (getConnectionCookie() != null) {
				params.putString("connectioncookie", getConnectionCookie());
			}
			if (helperId != null) {
				params.putString("helperid", helperId);
			}
			params.putString("inplace", runInPlace ? "runs" : "none");
			params.putBoolean("secure", isSsl());
			if (getServer() != null) {
				params.putString("server", getServer());
			}
			if (getPort() > 0) {
				params.putInt("port", getPort());
			}
			if (baseRoute != null) {
				params.putString("baseroute", baseRoute);
			}
			if (failedConnectionUrl != null) { 
				params.putString("failedconnectionurl", failedConnectionUrl);
			}
			if (getTccPath() != null) {
				params.putString("code", getTccPath());
			}
			params.putBoolean("tccroaming", isRoaming());
			params.putBoolean("toldlisteningport", listeningPortKnown);
			try {
				params.putString("codebase", applet.getCodeBase().toString());
			}
			catch (NullPointerException x) {
				// Ignore
			}
			params.putBoolean("firewalltraversal", isFirewallTraversal());
			params.putBoolean("use-java", true);
			
			String proxyHost = null;
			String proxyType = null;
			int proxyPort = 0;

			try {
				// proxies determined by URL
				StringBuffer buffer;
				if (isSsl()) {
					buffer = new StringBuffer("https://");
				} else {
					buffer = new StringBuffer("http://");
				}
				buffer.append(getServer());
				buffer.append(":");
				buffer.append(getPort());
				String uriString = buffer.toString();
				ProxyResolver proxyResolver = new ProxyResolver(uriString);
				proxyHost = proxyResolver.getHost();
				proxyPort = proxyResolver.getPort();
				proxyType = proxyResolver.getProxyType();
				if (proxyHost != null) {
					params.putString("proxyserver", proxyHost);
					params.putInt("proxyport", proxyPort);
					params.putString("proxytype", proxyType);
				}
			
			} catch (java.net.MalformedURLException e) {
			    // fall back to the codebase URL to pick up the proxy
			    
				String uriString = applet.getCodeBase().toString();
			    try {
				    ProxyResolver proxyResolver = new ProxyResolver(uriString);
				    proxyHost = proxyResolver.getHost();
				    proxyPort = proxyResolver.getPort();
				    proxyType = proxyResolver.getProxyType();
					if (proxyHost != null) {
						params.putString("proxyserver", proxyHost);
						params.putInt("proxyport", proxyPort);
						params.putString("proxytype", proxyType);
					}
			    } catch (java.net.MalformedURLException e2) {
			        // it's alright.
			    }
			}

			SoapPostRequest request = new SoapPostRequest(params.toElement());
			connection.sendPacket(request);
			return true;
		}
		catch (Exception x) {
			DebugLog.exception(x);
		}
		
		return false;
	}
	
	private boolean sendLaunch() {
		try {
			if (objectName == null || objectName.equals("")) {
				return false;
			}
			
			SoapMethodCall params = new SoapMethodCall("ns1:helperLaunchReady");
			params.putString("helperrequestid", transactionId);
			SoapPostRequest request = new SoapPostRequest(params.toElement());
			connection.sendPacket(request);
			return true;
		}
		catch (Exception x) {
			DebugLog.exception(x);
		}
		
		return false;
	}
	
	public boolean sendLaunchResponse(String replyTo, boolean success) {
		try {
			SoapReplyMessage body = new SoapReplyMessage("ns1:doLaunch");
			body.addBoolean("success", success);
			HttpResponse m = new HttpResponse(body.toElement());
			if (replyTo != null) {
				m.setHeader("Message-Id", replyTo);
			}
			connection.sendPacket(m);
			return true;
		}
		catch (Exception x) {
			DebugLog.errorWithCause("Caught the following while sending doLaunchResponse", x);
		}
		return false;
	}

	public boolean sendLaunchTerminated() {
		try {
			SoapMethodCall params = new SoapMethodCall("ns1:helperLaunchTerminated");
			SoapPostRequest request = new SoapPostRequest(params.toElement());
			connection.sendPacket(request);
			return true;
		}
		catch (Exception x) {
			DebugLog.exception(x);
		}
		
		return false;
	}

	public boolean sendAgedPassword() {
		try {
			SoapMethodCall params = new SoapMethodCall("ns1:helperAgedPassword");
			SoapPostRequest request = new SoapPostRequest(params.toElement());
			connection.sendPacket(request);
			return true;
		}
		catch (Exception x) {
			DebugLog.exception(x);
		}
		
		return false;
	}
	
	@Override
	protected void describe(StringBuffer b) {
		super.describe(b);
		appendField(b, TCC_URL_PARAM, tccUrl);
		appendField(b, HELPER_ID_PARAM, helperId);
		appendField(b, TRANSACTION_ID_PARAM, transactionId);
		appendField(b, OBJECT_NAME_PARAM, objectName);
		appendField(b, TCC_ARCHIVE_PARAM, tccArchiveUrl);
		appendField(b, BASE_ROUTE_PARAM, baseRoute);
		appendField(b, START_TCC_PARAM, startTccOnHelper);
		appendField(b, "PreferredLanguage", preferredLanguage);
		appendField(b, FAILED_CONNECTION_URL_PARAM, failedConnectionUrl);
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	public void run() {
		int state = 0;
		
		// Resolve the proxy for the server URL
		try {
			// proxies determined by URL
			StringBuffer buffer;
			if (isSsl()) {
				buffer = new StringBuffer("https://");
			} else {
				buffer = new StringBuffer("http://");
			}
			buffer.append(getServer());
			buffer.append(":");
			buffer.append(getPort());
			String uriString = buffer.toString();
			new ProxyResolver(uriString).getProxyAddress();
		} catch (MalformedURLException e) {
			String uriString = applet.getCodeBase().toString();
			try {
				new ProxyResolver(uriString).getProxyAddress();
			} catch (MalformedURLException f) {
				// ignore
			}
		}
		
		while (true) {
			try {
				switch (state) {
				case -1: // error
					DebugLog.error("An error occured.  Terminating");
					state = 5;
					break;
				case 0: // initial
					if (getTccPort() > 0) {
						//	We know which port the (already running) SO is listening on
						listeningPortKnown = true;
						state = 7;
					}
					else if (getPortFile() != null) {
						if (startTccOnHelper) {
							DebugLog.trace("This Helper will start/download the TCC");
							
							if (isInstalled(getTccFileName())) {
								state = 3;
							}
							else if (getLaunchUrl() != null) {
								state = 1;
							}
							else {
								DebugLog.error("Can't download or start a TCC");
								state = -1;
							}
						}
						else {
							//	Just wait for somebody else to start the TCC
							DebugLog.trace("This Helper will wait for another "
									   + " Helper to start/download the TCC");
							state = 6;
						}
					}
					else {
						DebugLog.error("No TCC port or portfile specified.");
						state = -1;
					}
					break;
				case 1: // download
					if (installTcc(getLauncherName())) {
						if (isInstalled(getTccFileName())) {
							state = 3;
						}
						else if (isInstalled(getArchiveName())) {
							state = 4;
						}
						else {
							DebugLog.error("Download failed: don't have " +
									getTccFileName() + " or " + getArchiveName());
							state = -1;
						}
					}
					else {
						DebugLog.error("Download failed");
						state = -1;
					}
					break;
				case 3: // start the TCC
					if (startTcc()) {
						state = 6;
					}
					else {
						DebugLog.error("Couldn't start TCC");
						state = -1;
					}
					break;
				case 4: // decompress
					if (decompressTcc()) {
						state = 3;
					}
					else {
						DebugLog.error("Decompression failed.");
						state = -1;
					}
					break;
				case 5: // finished
					return;
				case 6: // wait for the port file
					if (waitForPortFile()) {
						state = 7;
					}
					else {
						DebugLog.error("Wait for port file failed");
						state = -1;
					}
					break;
				case 7: // connect
					if (connectToHelper()) {
						state = 8;
					}
					else {
						DebugLog.error("Connect to SO failed");
						state = -1;
					}
					break;
				case 8: // send init
					if (sendInit()) {
						if (objectName == null || objectName.equals("")) {
							DebugLog.trace("No object to launch");
							state = 9;
						}
						else {
							DebugLog.trace("Need to trigger launch of " + objectName);
							state = 10;
						}
					}
					else {
						DebugLog.error("Failed to send Init packet to SO");
						state = -1;
					}
					break;
				case 10: // send launch
					if (sendLaunch()) {
						state = 9;
					}
					else {
						DebugLog.error("Failed to send Launch packet to SO");
						state = -1;
					}
					break;
				case 9: // read incoming packets
					if (connection != null) {
						connection.run();
						state = 5;
					}
					else {
						DebugLog.error("Reading of incoming packets failed");
						state = -1;
					}
					break;
				}
			}
			catch (ConfigException x) {
				reportError(getProductVersion() == null ? "E0_MissingVersionNumber" : "E0_NoTCCDirectory");
				state = -1;
			}
			catch (Exception x) {
				DebugLog.exception(x);
				state = -1;
			}
		}
	}
}
