package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for BootStrapShell.
 */

public class BootStrapShellBeanInfo {
}
