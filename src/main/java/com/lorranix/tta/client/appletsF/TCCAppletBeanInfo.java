package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for TCCApplet.
 */

public class TCCAppletBeanInfo {
}
