package com.lorranix.tta.client.proxy;

import com.lorranix.tta.client.platform.PlatformInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

/**
 * The job of this class is to detect the status of the proxy server and, where
 * applicable, resolve the proxy string.
 */

public class ProxyResolver implements ProxyConstants {
	/** The javascript function to report the proxy string */
	private final static String FIND_PROXY_FOR_URL = "FindProxyForURL"; //$NON-NLS-1$

	/** The proxy string */
	private String proxyString;
	/**
	 * A reference to the proxy context object which provides some standard
	 * functions
	 */
	protected ProxyContext context = null;
	/** The URL of the .pac file (if there is one) */
	protected URL configUrl;
	/**
	 * The code from the .pac file along with some extra code used to extract the
	 * proxy string
	 */
	protected StringBuffer configBuffer;
	/** The URL of the page containing this applet */
	protected URL pageUrl = null;

	/** Scratch space */
	protected Object[] scratch = new Object[2];

	/**
	 * Creates an instance of the implementation of ProxyResolver that suits the
	 * vendor of the running Java virtual machine.
	 * 
	 * @param context
	 *            an interface used to access the proxy applet.
	 * @param pageUrl
	 *            the page that contains the proxy applet.
	 * @return an appropriate ProxyResolver object for the context; a plain
	 *         ProxyResolver if the browser cannot be identified.
	 */
	static ProxyResolver identifyBrowser(ProxyContext context, URL pageUrl) {
		// Vendors are tested in this order. A resolver that every branch leaves null becomes a
		// plain ProxyResolver below, whose detectProxyMode always returns 0.
		ProxyResolver resolver = null;
		String v = PlatformInfo.getJavaVendor();
		String c;

		if (v.startsWith("Microsoft")) { //$NON-NLS-1$
			/** The Java Runtime Environment from Microsoft */
			resolver = new MicrosoftProxyResolver();
		} else if (v.startsWith("Netscape")) { //$NON-NLS-1$
			/** The Java Runtime Environment from Netscape */
			resolver = new NetscapeProxyResolver();
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"Identified browser as Netscape."); //$NON-NLS-1$
		} else if (v.startsWith("IBM Corporation")
				&& PlatformInfo.getBrowserId() == 2) {
			/** The Java Runtime Environment from IBM using the Netscape model */
			resolver = new NetscapeProxyResolver();
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"Identified browser as Netscape (IBM)."); //$NON-NLS-1$
		} else if ((v.startsWith("Sun Microsystems"))
				|| (v.startsWith("Apple Computer"))) { //$NON-NLS-1$
			/** The Java Runtime Environment from Sun/Apple */
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"Identified Sun's Java Plug-In."); //$NON-NLS-1$
			// getProperty may be refused or may return null. Either exception is swallowed and
			// resolver stays null, so the by-name load below runs.
			try {
				c = System.getProperty("http.agent"); //$NON-NLS-1$
				// An agent starting with "Activator" is taken as the plug-in hosted by IE, so the
				// registry-based MicrosoftProxyResolver is used.
				if (c.startsWith("Activator")) { //$NON-NLS-1$
					if (context.shouldLog(ProxyContext.LOG_GENERAL))
						context.log(ProxyContext.LOG_GENERAL,
								"Identified browser hosting Java Plug-in as IE."); //$NON-NLS-1$
					resolver = new MicrosoftProxyResolver();
				}
			} catch (Exception e) {
			}
			if (resolver == null) {
				// load the plug-in resolver by name
				c = ProxyDetector.class.getName();
				// Loaded by name, so a missing or failing class is only logged and the plain
				// fallback below takes over.
				try {
					resolver = (ProxyResolver) Class.forName(c).newInstance();
				} catch (Exception e) {
					if (context.shouldLog(ProxyContext.LOG_GENERAL))
						context.log(ProxyContext.LOG_GENERAL,
								"Failed to load class \"" + c + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (resolver == null) {
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"Unable to identify browser from \"" + v + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
			resolver = new ProxyResolver();
		}

		// Every path, the fallback included, gets init before it is returned;
		// MicrosoftProxyResolver does further setup there.
		resolver.init(context, pageUrl);

		return resolver;
	}

	protected ProxyResolver() {
		// configBuffer is never null after construction; resolveProxy tests its length.
		configBuffer = new StringBuffer();
	}

	/**
	 * Initialise an instance so that it has a reference to the ProxyContext
	 * that created it and a reference to the page that it is being used on.
	 * 
	 * @param context
	 *            the reference to the ProxyContext object
	 * @param pageUrl
	 *            the page that contains the ProxyContext object
	 */
	protected void init(ProxyContext context, URL pageUrl) {
		this.context = context;
		this.pageUrl = pageUrl;
	}

	/**
	 * Detect the proxy status of this browser. This method does not resolve the
	 * actual proxy string. It simply detects the browser's proxy status.
	 * 
	 * @return the detected proxy mode
	 */
	public int detectProxyMode() throws Throwable {
		// Base behaviour when no browser was recognised. Modes returned by subclasses: 0 no proxy,
		// 1 manual proxy stored through setProxyAddress, 2 auto configuration with configUrl set.
		if (context.shouldLog(ProxyContext.LOG_GENERAL))
			context.log(ProxyContext.LOG_GENERAL,
					"Unable to identify Proxy settings."); //$NON-NLS-1$
		return 0;
	}

	/**
	 * Loads the .pac file if there is one.
	 * 
	 * @return a boolean indicating whether the .pac file contains proxy
	 *         configuration data or some junk. True is interpreted as data.
	 */
	protected boolean loadConfigFile() {
		BufferedReader configReader = null;
		// Becomes true once any line names FindProxyForURL; only then is the file treated as
		// configuration data.
		boolean ifCheck = false;

		// With no configUrl nothing is read and the buffer is emptied below, so false is returned.
		if (configUrl != null) {
			try {
				if (context.shouldLog(ProxyContext.LOG_GENERAL))
					context.log(ProxyContext.LOG_GENERAL,
							"Reading configuration file: " + configUrl.toString()); //$NON-NLS-1$

				// The privilege is requested only where the platform offers the method. A refusal
				// is ignored and the read is still tried.
				Method enablePrivilegeMethod = com.lorranix.tta.client.platform.AwtHelper
						.getEnablePrivilegeMethod();
				if (null != enablePrivilegeMethod) {
					try {
						enablePrivilegeMethod.invoke(null,
								new Object[] { "UniversalConnect" }); //$NON-NLS-1$
					} catch (Exception e) {
					}
				}

				configReader = new BufferedReader(new InputStreamReader(
						configUrl.openStream()));
				int lineNo = 1;
				String line = null;
				while (((line = configReader.readLine()) != null)) {
					if (line.indexOf(FIND_PROXY_FOR_URL) != -1) {
						ifCheck = true;
					}
					// Lines are added to whatever configBuffer already holds, since it is not
					// cleared first. The "\n" is put back because readLine strips it.
					configBuffer.append(line).append("\n"); //$NON-NLS-1$
					++lineNo;
				}
			} catch (IOException e) {
				// On a read error the context is told to go DIRECT at once; ifCheck is
				// cleared so any partly read script is discarded.
				com.lorranix.tta.client.messages.Messages
						.logKey("E0_AssumeDirect"); //$NON-NLS-1$
				context.SetProxy("DIRECT"); //$NON-NLS-1$
				ifCheck = false;
			} finally {
				if (configReader != null) {
					try {
						configReader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (!ifCheck) {
			// Emptying the buffer makes resolveProxy take its branch without auto configuration.
			configBuffer.setLength(0);
		}

		return ifCheck;
	}

	/**
	 * Resolves the proxy string if the configuration file is used. If the
	 * configuration data was loaded, it is handed to the context to be
	 * evaluated later.
	 * 
	 * @return the proxy string, or an empty String if the configuration data
	 *         was loaded to be processed later.
	 */
	public String resolveProxy() throws Throwable {
		/*
		 * If autoconfig is set then its code is evaluated with some additional
		 * tail code that calls back into the proxy applet with the result.
		 */
		if (configBuffer.length() > 0) {
			configBuffer.append("var str = "); //$NON-NLS-1$
			configBuffer.append(FIND_PROXY_FOR_URL);
			configBuffer.append("('"); //$NON-NLS-1$
			// Both values sit inside single quotes, so a quote or backslash in them would
			// otherwise end the literal early.
			configBuffer.append(escapeJsString(pageUrl.toString()));
			configBuffer.append("','"); //$NON-NLS-1$
			configBuffer.append(escapeJsString(pageUrl.getHost()));
			configBuffer.append("')\n"); //$NON-NLS-1$
			configBuffer.append("document.applets[\"Lorranix Proxy\"].SetProxy( str )"); //$NON-NLS-1$

			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS,
						"Preprocessed auto config file: " + configBuffer.toString()); //$NON-NLS-1$

			// replace function names with qualified calls to the proxy applet
			String processedSource = prefixPacFunctions(configBuffer);

			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS,
						"Processed auto config file: " + processedSource); //$NON-NLS-1$

			// hand the processed source to the context for evaluation
			context.setSourceToEval(processedSource);
			// An empty string, not null: the real proxy string arrives later through SetProxy once
			// the source is evaluated.
			return ""; //$NON-NLS-1$
		}
		// Even without a PAC file a trivial script is handed over, so the context always has
		// source to evaluate.
		configBuffer.append("var a=0;\n"); //$NON-NLS-1$

		if (context.shouldLog(ProxyContext.LOG_DETAILS))
			context.log(ProxyContext.LOG_DETAILS,
					"JavaScript breakout string: " + configBuffer.toString()); //$NON-NLS-1$

		context.setSourceToEval(configBuffer.toString());
		// No manual proxy address was stored, so a direct connection is reported.
		if (proxyString == null) {
			return "DIRECT"; //$NON-NLS-1$
		}
		return getProxyString();
	}

	/** Escapes a value for use inside a single-quoted JavaScript string */
	private static String escapeJsString(String value) {
		// Only backslash, single quote, CR and LF are escaped. For example, O'Neil\x becomes
		// O\'Neil\\x; every other character is copied unchanged.
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); ++i) {
			char ch = value.charAt(i);
			if (ch == '\\' || ch == '\'') {
				escaped.append('\\').append(ch);
			} else if (ch == '\n') {
				escaped.append("\\n"); //$NON-NLS-1$
			} else if (ch == '\r') {
				escaped.append("\\r"); //$NON-NLS-1$
			} else {
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/** Allows subclasses to set the proxy server address */
	protected void setProxyAddress(String address) {
		// Only a non-null address that does not already start with "PROXY " is stored, as for
		// example "PROXY host:8080". Otherwise proxyString keeps its earlier value, which may be
		// null.
		if ((address != null) && !address.startsWith("PROXY ")) {
			proxyString = "PROXY " + address; //$NON-NLS-1$
		}
	}

	/** Returns the proxy string, or null if none was set */
	public String getProxyString() {
		return proxyString;
	}

	/** Access method to return the URL of the .pac file */
	public URL getConfigUrl() {
		return configUrl;
	}

	/**
	 * Prefixes every occurrence of each PAC helper name with the applet reference, so the script
	 * calls the applet's versions. pacBuffer is changed in place.
	 */
	private String prefixPacFunctions(StringBuffer pacBuffer) {
		String[] pacFunctions = new String[] { "isPlainHostName", //$NON-NLS-1$
				"dnsDomainIs", "localHostOrDomainIs", "isResolvable", "isInNet", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"dnsResolve", "myIpAddress", "dnsDomainLevels", "shExpMatch", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"weekdayRange", "dateRange", "timeRange" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String prefix = "document.applets[\"Lorranix Proxy\"]."; //$NON-NLS-1$

		int instance;
		int offset, startAt;

		for (int i = 0; i < pacFunctions.length; ++i) {
			instance = 0;
			offset = startAt = 0;
			do {
				offset = pacBuffer.toString().indexOf(pacFunctions[i], startAt);
				if (offset >= 0) {
					// The search resumes past the inserted prefix and the name. For example,
					// "isInNet" found at 10 makes the next search start at 10 + prefix length + 7,
					// so the same occurrence is never prefixed twice.
					startAt = offset + prefix.length() + pacFunctions[i].length();
					pacBuffer.insert(offset, prefix);
				}
			} while (offset >= 0);
		}

		return pacBuffer.toString();
	}

	/**
	 * Test the URL against a list of override specifications. Return true if any
	 * of the overrides match.
	 */
	protected boolean matchesOverride(URL url, Enumeration overrides,
			ProxyContext context) {
		String override;
		String urlHost;
		String subValue;
		int subIndex;
		boolean success = false;

		// The host and each override are lowercased and trimmed, so matching ignores case and
		// surrounding spaces.
		urlHost = url.getHost().toLowerCase().trim();
		if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
			context.log(ProxyContext.LOG_OVERRIDES, "URL to test: " + urlHost); //$NON-NLS-1$

		// The first matching override ends the loop; an empty enumeration returns false.
		while (overrides.hasMoreElements()) {
			override = ((String) overrides.nextElement()).toLowerCase().trim();
			if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
				context.log(ProxyContext.LOG_OVERRIDES, "Testing override: " //$NON-NLS-1$
						+ override);
			// "<local>" matches any host without a dot, such as "intranet" but not
			// "intranet.corp".
			if (override.equals("<local>")) { //$NON-NLS-1$
				if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
					context.log(ProxyContext.LOG_OVERRIDES,
							"Bypass for local addresses enabled"); //$NON-NLS-1$
				if (url.getHost().indexOf(".") == -1) { //$NON-NLS-1$
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES,
								"Address recognised as local."); //$NON-NLS-1$
					success = true;
					break;
				} else {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES,
								"Address recognised as non-local."); //$NON-NLS-1$
				}
			}
			// Only the first '*' counts. "*.corp.com" is a suffix test, "10.1.*" a prefix test,
			// "a*.com" both, and no '*' means an exact match. A lone "*" matches every host, since
			// every string ends with "".
			int astrisk = override.indexOf("*"); //$NON-NLS-1$

			if (astrisk == 0) {
				subValue = override.substring(1);
				if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
					context.log(ProxyContext.LOG_OVERRIDES,
							"Does \"" + urlHost + "\" end with \"" + subValue + "\"?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (urlHost.endsWith(subValue)) {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "Yes."); //$NON-NLS-1$
					success = true;
					break;
				} else {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "No."); //$NON-NLS-1$
				}
			} else if ((astrisk > 0) && (astrisk == override.length() - 1)) {
				subIndex = override.length() - 1;
				subValue = override.substring(0, subIndex);
				if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
					context.log(ProxyContext.LOG_OVERRIDES,
							"Does \"" + urlHost + "\" start with \"" + subValue + "\"?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (urlHost.startsWith(subValue)) {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "Yes."); //$NON-NLS-1$
					success = true;
					break;
				} else {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "No."); //$NON-NLS-1$
				}
			} else if ((astrisk > 0) && (astrisk < override.length() - 1)) {
				subValue = override.substring(0, astrisk);
				String subValue2 = override.substring(astrisk + 1);
				if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
					context
							.log(ProxyContext.LOG_OVERRIDES,
									"Does \"" + urlHost + "\" start with \"" + subValue + "\"" + " and end with \"" + subValue2 + "\"?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (urlHost.startsWith(subValue) && urlHost.endsWith(subValue2)) {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "Yes."); //$NON-NLS-1$
					success = true;
					break;
				} else {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "No."); //$NON-NLS-1$
				}
			} else {
				if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
					context.log(ProxyContext.LOG_OVERRIDES,
							"Does \"" + urlHost + "\" equal \"" + override + "\"?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (urlHost.equals(override)) {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "Yes."); //$NON-NLS-1$
					success = true;
					break;
				} else {
					if (context.shouldLog(ProxyContext.LOG_OVERRIDES))
						context.log(ProxyContext.LOG_OVERRIDES, "No."); //$NON-NLS-1$
				}
			}
		}
		if (success) {
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"Overrides applicable, by-passing proxy server."); //$NON-NLS-1$
		} else {
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL,
						"No overrides applicable, using proxy server."); //$NON-NLS-1$
		}
		/** Return true if at least one match is found */
		return success;
	}
}
