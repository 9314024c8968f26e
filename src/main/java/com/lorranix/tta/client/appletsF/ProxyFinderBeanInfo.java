package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for ProxyFinder.
 */

public class ProxyFinderBeanInfo {
}
