/*
 * Reads the browser's network.proxy preferences through the page's JavaScript window to find the
 * proxy setting. detectProxyMode first asks for the preference-reading privilege and returns 0 if
 * it cannot get it. It then branches on network.proxy.type. Type 1 checks the comma-separated
 * bypass list and, if nothing matches, sets the SSL host and port as the proxy and returns 1. Type
 * 2 records the auto-configuration URL and returns 2; any other type returns 0.
 */
package com.lorranix.tta.client.proxy;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class NetscapeProxyResolver extends ProxyResolver {
	protected NetscapeProxyResolver() {
		super();
	}

	public int detectProxyMode() throws Throwable {
		// The privilege call is made by reflection; if no method is available or the call throws,
		// no preference is read.
		Method enablePrivilegeMethod = com.lorranix.tta.client.platform.AwtHelper.getEnablePrivilegeMethod();
		if (null != enablePrivilegeMethod) {
			try {
				enablePrivilegeMethod.invoke(null, new Object[] { "UniversalPreferencesRead" }); //$NON-NLS-1$
			} catch (Exception e) {
				if (context.shouldLog(ProxyContext.LOG_GENERAL))
					context.log(ProxyContext.LOG_GENERAL, "No privileges to read proxy configuration settings."); //$NON-NLS-1$
				return 0;
			}
		} else {
			if (context.shouldLog(ProxyContext.LOG_GENERAL))
				context.log(ProxyContext.LOG_GENERAL, "No privileges to read proxy configuration settings."); //$NON-NLS-1$
			return 0;
		}		

		JSObject navWindow = JSObject.getWindow(context.getApplet());
		
		Float proxyType;

		Object proxyTypeData;
		if (context.shouldLog(ProxyContext.LOG_DETAILS))
			context.log(ProxyContext.LOG_DETAILS, "Reading preference " //$NON-NLS-1$
					+ "\"network.proxy.type\""); //$NON-NLS-1$
		proxyTypeData = navWindow.eval("navigator.preference('network.proxy.type')"); //$NON-NLS-1$
		// Preference values come back as objects whose text is parsed as a Float and truncated by
		// intValue, so "1" and "1.0" both select manual mode.
		proxyType = new Float(proxyTypeData.toString());

		if (proxyType.intValue() == 1) {
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Identified manually configured proxy."); //$NON-NLS-1$

			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Overrides? Reading preference " //$NON-NLS-1$
						+ "\"network.proxy.no_proxies_on\""); //$NON-NLS-1$
			
			// Here the bypass list is split on commas, not the semicolons used for the registry; a
			// match returns 0 before host and port are read.
			String overridesData = (String) navWindow.eval("navigator.preference('network.proxy.no_proxies_on')"); //$NON-NLS-1$
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Testing if overrides are applicable..."); //$NON-NLS-1$		
			StringTokenizer tokens = new StringTokenizer(overridesData, ","); //$NON-NLS-1$

			if (matchesOverride(pageUrl, tokens, context)) {
				// then don't use proxy
				return 0;
			}
			
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Host? Reading preference " //$NON-NLS-1$
						+ "\"network.proxy.ssl\""); //$NON-NLS-1$

			String address;
			address = navWindow.eval("navigator.preference('network.proxy.ssl')").toString(); //$NON-NLS-1$
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Host data: " + address); //$NON-NLS-1$

			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Port? Reading preference " //$NON-NLS-1$
						+ "\"network.proxy.ssl_port\""); //$NON-NLS-1$

			Object port;
			port = navWindow.eval("navigator.preference('network.proxy.ssl_port')"); //$NON-NLS-1$
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Port data: " + port.toString()); //$NON-NLS-1$
			// Example: a port preference of 8080 parses to 8080.0 and intValue gives 8080, so the
			// address becomes host:8080, which setProxyAddress stores as "PROXY host:8080".
			Float portFloat = new Float(port.toString());
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Port identified as: " //$NON-NLS-1$
						+ portFloat);

			setProxyAddress(address + ":" + portFloat.intValue()); //$NON-NLS-1$
			return 1;
		} else if (proxyType.intValue() == 2) {
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "Identified automically configured proxy."); //$NON-NLS-1$
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "URL? Reading preference " //$NON-NLS-1$
						+ "\"network.proxy.autoconfig_url\""); //$NON-NLS-1$
			Object urlObject;
			urlObject = navWindow.eval("navigator.preference('network.proxy.autoconfig_url')"); //$NON-NLS-1$
			if (context.shouldLog(ProxyContext.LOG_DETAILS))
				context.log(ProxyContext.LOG_DETAILS, "URL data: " + urlObject.toString()); //$NON-NLS-1$

			try {
				// Only the URL is parsed on this path; the script itself is not loaded here, and a
				// malformed value is logged and returns 0.
				configUrl = new URL(urlObject.toString());
				return 2;	
			} catch (MalformedURLException e) {
				if (context.shouldLog(ProxyContext.LOG_DETAILS))
					context.log(ProxyContext.LOG_DETAILS,
							"Corrupt auto configuration data."); //$NON-NLS-1$
				com.lorranix.tta.client.messages.Messages
						.logKey("E0_BadPacURL"); //$NON-NLS-1$
				if (context.shouldLog(ProxyContext.LOG_GENERAL))
					context
							.log(ProxyContext.LOG_GENERAL,
									"Failed to identify automatic configured proxy."); //$NON-NLS-1$
				return 0;
			}	
		} else {	
			return 0;
		}
	}
}
