package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for ProxyInfo.
 */

public class ProxyInfoBeanInfo {
}
