/*
 * Registers TTAArraySerializer for Object[] under the SOAP array type name.
 */
package com.lorranix.tta.webservices.doclit;

import org.apache.axis.Constants;
import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class TTAArraySerializerFactory extends BaseSerializerFactory {

	public TTAArraySerializerFactory() {
		super(TTAArraySerializer.class, Constants.SOAP_ARRAY, Object[].class);
	}

}
