package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for SmartIconHost.
 */

public class SmartIconHostBeanInfo {
}
