/*
 * Single-method callback that hands one string to its receiver.
 */
package com.lorranix.tta.client.proxy;

public interface ProxyCallback {
	public void accept(String arg);
}
