/*
 * Empty class paired by name with XDE; declares no members.
 */
package com.lorranix.tta.client.appletsF;

public class XDEBeanInfo {
}
