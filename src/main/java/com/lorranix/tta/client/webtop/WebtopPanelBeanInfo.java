/*
 * Declares a public class with no fields, methods or behavior.
 */
package com.lorranix.tta.client.webtop;

public class WebtopPanelBeanInfo {
}
