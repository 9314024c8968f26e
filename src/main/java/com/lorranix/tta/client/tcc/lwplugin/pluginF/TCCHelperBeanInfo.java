/*
 * Declares a public class with no members in the TCCHelper applet's package.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

public class TCCHelperBeanInfo {
}
