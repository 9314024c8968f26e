/*
 * Connects the resolvers to their host applet. The resolvers guard each log call with shouldLog at
 * a given level, pass script source for later evaluation through setSourceToEval, and report a
 * proxy string through SetProxy.
 */
package com.lorranix.tta.client.proxy;

import java.applet.Applet;

public interface ProxyContext {
	public static final int LOG_GENERAL = 1;
	public static final int LOG_DETAILS = 2;
	public static final int LOG_OVERRIDES = 3;
	public static final int LOG_REGISTRY = 4;

	public static final String[] LOG_LABELS = { "General  (0x01): ", //$NON-NLS-1$
			"Details  (0x02): ", //$NON-NLS-1$
			"Overrides(0x04): ", //$NON-NLS-1$
			"Registry (0x08): " }; //$NON-NLS-1$

	public abstract void setSourceToEval(String source);

	public abstract void SetProxy(String proxyString);

	public abstract Applet getApplet();

	public abstract String getSourceToEval();

	public abstract void log(int logLevel, String message);

	public abstract boolean shouldLog(int logLevel);

}
