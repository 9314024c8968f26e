package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for Print.
 */

public class PrintBeanInfo {
}
