/*
 * Finds the browser's proxy setting on a Microsoft runtime by reading Internet Settings values
 * from the Windows registry. init reads the user agent to set the IE 4 flag, and every registry
 * read passes that flag through readRegistryValueFlags. detectProxyMode tries an
 * auto-configuration script URL first and returns 2 once the script loads. Otherwise it checks the
 * enable flag, the bypass list and the server entry, returning 1 with the address set, or 0.
 */
package com.lorranix.tta.client.proxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class MicrosoftProxyResolver extends ProxyResolver {
	/**
	 * Set by init before any registry read; it decides how RegistryAccess is created for every
	 * lookup.
	 */
	private boolean isIe4 = false;
	/**
	 * Passed as the root of every registry read, with the value name given separately.
	 */
	private final String INTERNET_SETTINGS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\"; //$NON-NLS-1$

	protected MicrosoftProxyResolver() {
		super();
	}

	protected void init(ProxyContext context, URL pageUrl) {
		super.init(context, pageUrl);

		try {
			String userAgent = System.getProperty("http.agent"); //$NON-NLS-1$

			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL, "User agent: " //$NON-NLS-1$
						+ userAgent);
			// Example: for an agent containing "MSIE 5.5; Windows", +5 skips "MSIE " and the text
			// up to the next ';' is "5.5", so isIe4 stays false. A null agent, or one with no ';'
			// after MSIE, throws here and falls into the catch, which assumes IE 4.
			int startIndex = userAgent.indexOf("MSIE"); //$NON-NLS-1$

			if (startIndex > -1) {
				String version = userAgent.substring(startIndex + 5,
						userAgent.indexOf(";", startIndex)); //$NON-NLS-1$

				if (context.shouldLog(ProxyContext.LOG_GENERAL))
					context.log(ProxyContext.LOG_GENERAL,
							"Identified browser as IE " + version + "."); //$NON-NLS-1$ //$NON-NLS-2$
				isIe4 = version.startsWith("4"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context
						.log(
								ProxyContext.LOG_GENERAL,
								"Failed to access property \"http.agent\".  Assuming browser is IE 4."); //$NON-NLS-1$
			isIe4 = true;
		}
	}

	/**
	 * Reads without saving to the cache and in non-raw form; readRegistryValueRaw differs only in
	 * asking for raw data.
	 */
	private boolean readRegistryValue(String root, String key, String[] value)
			throws SecurityException {
		return readRegistryValueFlags(root, key, value, false, false);
	}

	private boolean readRegistryValueRaw(String root, String key, String[] value)
			throws SecurityException {
		return readRegistryValueFlags(root, key, value, false, true);
	}

	/**
	 * Fills value[0] and returns true on success. Any exception from creating or using the
	 * registry accessor is logged by message key and comes back as false.
	 */
	private boolean readRegistryValueFlags(String root, String key,
			String[] value, boolean saveToCache, boolean raw)
			throws SecurityException {
		boolean rv = false;

		try {
			rv = RegistryAccess.createRegistryAccess(!isIe4, context, isIe4)
					.readRegistryValue(root, key, value, saveToCache, raw);
		} catch (Exception e) {
			com.lorranix.tta.client.messages.Messages
					.logKey("E0_FailedRegistry"); //$NON-NLS-1$
		}

		return rv;
	}

	public int detectProxyMode() throws Throwable {
		String[] proxyType = new String[1];
		proxyType[0] = null;

		/*
		 * Is autoconfig enabled?
		 */
		if (context.shouldLog(ProxyContext.LOG_DETAILS))
			context
					.log(
							ProxyContext.LOG_DETAILS,
							"Auto configuration? Testing key: " + INTERNET_SETTINGS_KEY + "AutoConfigURL"); //$NON-NLS-1$ //$NON-NLS-2$
		// Reading the script URL first means a set auto-configuration address takes precedence
		// over the manual settings below.
		if (readRegistryValueRaw(INTERNET_SETTINGS_KEY, "AutoConfigURL",
				proxyType)) {
			boolean isAutoConfig = true;
			try {
				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context
							.log(
									ProxyContext.LOG_DETAILS,
									"Auto configuration result: " + proxyType[0]); //$NON-NLS-1$
				// parse the registry result as a URL
				configUrl = new URL(proxyType[0]);
				// parsed OK but the file could still be unusable, so load and
				// preprocess it
				if (loadConfigFile() == false) {
					if (context.shouldLog(ProxyContext.LOG_DETAILS))
						context
								.log(
										ProxyContext.LOG_DETAILS,
										"Pre-processing of url " + proxyType[0] + " failed; looking for manual configuration instead."); //$NON-NLS-1$ //$NON-NLS-2$
					// A script that fails to load, or has no FindProxyForURL line, clears
					// configUrl so detection falls through to the ProxyEnable check.
					isAutoConfig = false;
					configUrl = null;
				}
				if ((isAutoConfig == true)
						&& (context.shouldLog(ProxyContext.LOG_DETAILS))) {
					context.log(ProxyContext.LOG_DETAILS,
							"Auto configuration URL: " + configUrl.toString()); //$NON-NLS-1$
				}
			} catch (MalformedURLException e) {
				// An empty or missing value also lands here, because new URL rejects it; only a
				// non-empty value is reported as a bad script URL.
				if (proxyType[0] != null && !proxyType[0].equals("")) { //$NON-NLS-1$
					if (context.shouldLog(ProxyContext.LOG_DETAILS))
						context.log(ProxyContext.LOG_DETAILS,
								"Corrupt auto configuration data."); //$NON-NLS-1$
					com.lorranix.tta.client.messages.Messages
							.logKey("E0_BadPacURL"); //$NON-NLS-1$
				}
				if (context.shouldLog(ProxyContext.LOG_GENERAL))
					context
							.log(ProxyContext.LOG_GENERAL,
									"Failed to identify automatic configured proxy."); //$NON-NLS-1$
				isAutoConfig = false;
			}

			if (isAutoConfig == true) {
				// the proxy string will be got from a call back
				return 2;
			}
		}

		if (context.shouldLog(ProxyContext.LOG_DETAILS))
			context.log(ProxyContext.LOG_DETAILS, "Enabled? Testing key: " //$NON-NLS-1$
					+ INTERNET_SETTINGS_KEY + "ProxyEnable"); //$NON-NLS-1$
		if (readRegistryValue(INTERNET_SETTINGS_KEY, "ProxyEnable", proxyType)) {
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Enabled result: " //$NON-NLS-1$
						+ proxyType[0]);

			// Only these two text forms count as enabled; any other readable value returns 0
			// without reading the bypass list.
			if (proxyType[0].equalsIgnoreCase("00000001") //$NON-NLS-1$
					|| proxyType[0].equalsIgnoreCase("01,00,00,00")) { //$NON-NLS-1$
				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context
							.log(ProxyContext.LOG_DETAILS, "Data interpreted as ENABLED"); //$NON-NLS-1$

				String[] overrides = new String[1];
				overrides[0] = null;

				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context.log(ProxyContext.LOG_DETAILS,
							"Overrides? Testing key: " + INTERNET_SETTINGS_KEY + "ProxyOverride"); //$NON-NLS-1$ //$NON-NLS-2$
				// Bypass entries are separated by semicolons; a match on the page host returns 0
				// before the server entry is read.
				if (readRegistryValueRaw(INTERNET_SETTINGS_KEY,
						"ProxyOverride", overrides)) {
					if (context.shouldLog(ProxyContext.LOG_DETAILS))
						context.log(ProxyContext.LOG_DETAILS,
								"Overrides result: " + overrides[0]); //$NON-NLS-1$

					if (overrides[0] != null) {
						StringTokenizer tokens = new StringTokenizer(
								overrides[0], ";"); //$NON-NLS-1$

						if (matchesOverride(pageUrl, tokens, context)) {
							// then don't use proxy
							return 0;
						}
					}
				}

				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context.log(ProxyContext.LOG_DETAILS,
							"Manual configuration? Testing key: " + INTERNET_SETTINGS_KEY + "ProxyServer"); //$NON-NLS-1$ //$NON-NLS-2$
				if (readRegistryValueRaw(INTERNET_SETTINGS_KEY, "ProxyServer",
						proxyType)) {
					if (context.shouldLog(ProxyContext.LOG_DETAILS))
						context.log(ProxyContext.LOG_DETAILS,
								"Manual configuration result: " + proxyType[0]); //$NON-NLS-1$
					// extractHttpsProxy may give null, which setProxyAddress ignores, so the proxy
					// string stays unset while 1 is still returned.
					setProxyAddress(extractHttpsProxy(proxyType[0]));
					return 1;
				}
			} else {
				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context.log(ProxyContext.LOG_DETAILS,
							"Enabled data interpreted as DISABLED"); //$NON-NLS-1$
				return 0;
			}
		} else {
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context
						.log(ProxyContext.LOG_DETAILS,
								"Failed to read entry for Enabled key"); //$NON-NLS-1$
			com.lorranix.tta.client.messages.Messages
					.logKey("E0_FailedProxyEnable"); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Example: "http=a:80;https=b:443" contains '=', so the search finds "https=", +6 skips those
	 * characters, and the text up to the next ';' is "b:443". A plain "b:8080" with no '=' is
	 * returned whole, and a per-protocol list without https= gives null.
	 */
	private String extractHttpsProxy(String proxyString) {
		if (!(proxyString.indexOf((int) '=') == -1)) {

			int startChar = proxyString.indexOf("https="); //$NON-NLS-1$
			if (startChar == -1) {
				// none found
				return null;
			}

			int endChar = proxyString.indexOf(';', startChar);

			if (endChar == -1) {
				// return proxy to end of string
				return proxyString.substring(startChar + 6);
			}

			// return proxy up to but not including the semicolon
			return proxyString.substring(startChar + 6, endChar);
		}

		// return whole string
		return new String(proxyString);
	}
}
