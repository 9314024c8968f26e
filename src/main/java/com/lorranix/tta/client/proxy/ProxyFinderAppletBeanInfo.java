package com.lorranix.tta.client.proxy;

/**
 * Bean information class for {@link ProxyFinderApplet}.
 */
public class ProxyFinderAppletBeanInfo {
}
