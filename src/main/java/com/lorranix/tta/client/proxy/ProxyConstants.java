/*
 * Shared string and integer codes for proxy lookup: the direct-connection marker, the proxy prefix
 * and the detected proxy-setting types.
 */
package com.lorranix.tta.client.proxy;

public interface ProxyConstants {

	// some constants
	public static final String DIRECT_VALUE = "DIRECT";
	public static final String PROXY_PREFIX = "PROXY ";
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_STATIC = 1;
	public static final int TYPE_AUTOMATIC = 2;
}
