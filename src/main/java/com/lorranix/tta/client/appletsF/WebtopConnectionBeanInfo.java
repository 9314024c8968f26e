package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for WebtopConnection.
 */

public class WebtopConnectionBeanInfo {
}
