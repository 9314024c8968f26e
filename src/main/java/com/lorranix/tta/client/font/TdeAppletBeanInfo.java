/*
 * Empty public class that declares no fields or methods.
 */
package com.lorranix.tta.client.font;

public class TdeAppletBeanInfo {
}
