package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for ClientAccess.
 */

public class ClientAccessBeanInfo {
}
