package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for Mediator
 */

public class MediatorBeanInfo {
}
