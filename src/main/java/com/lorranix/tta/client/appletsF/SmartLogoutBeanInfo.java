package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for SmartLogout.
 */

public class SmartLogoutBeanInfo {
}
