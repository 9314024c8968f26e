/*
 * Registers TTAItemSerializer for Item under the Item type name in the web-services parameter
 * namespace.
 */
package com.lorranix.tta.webservices.doclit;

import com.lorranix.tta.webservices.Item;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class TTAItemSerializerFactory extends BaseSerializerFactory {
	
	public TTAItemSerializerFactory() {
		super(TTAItemSerializer.class, new QName("http://sgd.sun.com/webservices/param", "Item"), Item.class);
	}
}
