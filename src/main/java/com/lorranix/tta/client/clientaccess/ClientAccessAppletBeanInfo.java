/*
 * Declares a bean-info class for the applet with no members.
 */
package com.lorranix.tta.client.clientaccess;

public class ClientAccessAppletBeanInfo {

}
