package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for WebtopObject.
 */

public class WebtopObjectBeanInfo {
}
