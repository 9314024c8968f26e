/*
 * Writes an array without a wrapper: each item becomes a sibling element named after the array,
 * and an empty array becomes one empty element, so the field is still present.
 */
package com.lorranix.tta.webservices.doclit;

import java.io.IOException;
import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.ArraySerializer;
import org.xml.sax.Attributes;

public class TTAArraySerializer extends ArraySerializer {

	public TTAArraySerializer(Class javaType, QName xmlType) {
		super(javaType, xmlType);
	}

	public void serialize(QName name, Attributes attributes, Object value,
			SerializationContext context) throws IOException {
		
		if (Array.getLength(value) == 0) {
			context.startElement(name, null);
			context.endElement();
		}
		else {
			for (int i = 0; i < Array.getLength(value); i++) {
				// No xml type is passed, so the context picks one for each item; three items give
				// three sibling elements, all with the given name.
				context.serialize(name, attributes, Array.get(value, i), null,
						true, Boolean.FALSE);
			}
		}
	}
}
