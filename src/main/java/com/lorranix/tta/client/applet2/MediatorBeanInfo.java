/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorranix.tta.client.applet2;

public class MediatorBeanInfo {
}
