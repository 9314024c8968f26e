/*
 * Writes a bean as one element whose properties become child elements in the element's own
 * namespace, skipping Class-typed properties such as the one bean introspection reports for
 * getClass. The property named parameters is wrapped in an extra element of the same name that
 * carries the outer element's attributes.
 */
package com.lorranix.tta.webservices.doclit;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.ser.BeanSerializer;
import org.xml.sax.Attributes;

public class RequestObjSerializer extends BeanSerializer
{

    public RequestObjSerializer(Class javaType, QName typeQName) {
        super(javaType, typeQName);
    }

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context)
        throws IOException
    {
        context.startElement(name, attributes);
        try {
            for(int i = 0; i < propertyDescriptor.length; i++)
            {
                Class type = propertyDescriptor[i].getType();
                Object propertyValue = propertyDescriptor[i].get(value);
                String propertyName = propertyDescriptor[i].getName();
                // Child names reuse the parent's namespace URI, with the property name as local
                // part.
                QName fieldQName = new QName(name.getNamespaceURI(), propertyName);
                QName propertyXmlType = context.getQNameForClass(type);
                if(!type.getName().equals("java.lang.Class")){
                	// Example: a parameters property produces
                	// <parameters><parameters>…</parameters></parameters>, the outer one from
                	// startElement and the inner one from serialize.
                	if(propertyName.equals("parameters")){                		                		
                		context.startElement(fieldQName, attributes);                		
                		context.serialize(fieldQName, null, propertyValue, propertyXmlType, true, Boolean.FALSE);
                		context.endElement();
                	}
                	else{
                		context.serialize(fieldQName, null, propertyValue, propertyXmlType, true, Boolean.FALSE);
                	}
                }
            }

        }
        catch(IOException ioException) {
            throw ioException;
        }
        catch(Exception exception) {
            // Wraps any other failure, such as a property getter throwing, in an IOException that
            // keeps the original as its cause, since serialize may only throw IOException.
            IOException ioException = new IOException(exception.toString());
            ioException.initCause(exception);
            throw ioException;
        }
        // Reached only when every property was written, so the start and end tags are balanced.
        context.endElement();
    }

}
