package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for LoginApp
 */

public class LoginAppBeanInfo {
}
