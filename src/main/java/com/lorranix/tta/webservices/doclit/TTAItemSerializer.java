/*
 * Writes an Item as a key/value pair: an element named by the caller, holding a key element
 * serialized by the context and a value element filled here. The class implements the Axis
 * Serializer interface directly, generates no schema and reports the Axis SAX mechanism.
 */
package com.lorranix.tta.webservices.doclit;

import com.lorranix.tta.webservices.Item;

import java.io.IOException;
import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class TTAItemSerializer implements Serializer {
	public void serialize(QName name, Attributes attributes, Object value,
			SerializationContext context) throws IOException {
		// Any non-Item value, null included, is rejected with an IOException.
		if (!(value instanceof Item)) {
			throw new IOException("Unable to serialize " + value + " using Item serializer");
		}
		Item item = (Item)value;
		context.startElement(name, attributes);
		// The key element reuses the outer attributes and lets the context pick its type; the
		// value element gets no attributes.
		context.serialize(new QName("key"), attributes, item.getKey(), null, true, Boolean.FALSE);
		context.startElement(new QName("value"), null);
		Object item_value = item.getValue();
		// String, Boolean and Integer values become escaped text. Arrays become repeated literal
		// item elements inside value. Any other type, or null, leaves value empty.
		if (item_value instanceof String) {
			context.writeSafeString(item_value.toString());
		} else if (item_value instanceof Boolean) {
			context.writeSafeString(item_value.toString());
		} else if (item_value instanceof Integer) {
			context.writeSafeString(item_value.toString());
		} else if (item_value != null && item_value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(item_value); i++) {
				context.serialize(Constants.QNAME_LITERAL_ITEM, attributes, Array.get(item_value, i), null,
						true, Boolean.FALSE);
			}
		}
		// Closes the value element first, then the outer element.
		context.endElement();
		context.endElement();
	}

	/**
	 * Returns null, so no schema is generated for this type.
	 */
	public Element writeSchema(Class javaType, Types types) throws Exception {
		return null;
	}

	public String getMechanismType() {
		return "Axis SAX Mechanism";
	}
}
