/*
 * Registers RequestObjSerializer for RequestObject under the Req type name in the web-services
 * parameter namespace.
 */
package com.lorranix.tta.webservices.doclit;

import com.lorranix.tta.webservices.RequestObject;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

public class RequestObjSerializerFactory
    extends BaseSerializerFactory
{

    public RequestObjSerializerFactory()
    {
        super(RequestObjSerializer.class, new QName("http://sgd.sun.com/webservices/param", "Req"), RequestObject.class);
    }
}
