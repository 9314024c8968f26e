package com.lorranix.tta.client.appletsF;

/*
 * A BeanInfo class for CDMChannel.
 */

public class CDMChannelBeanInfo {
}
