package com.lorranix.tta.webservices;

import java.io.Serializable;

/**
 * One request of a batch (utility sendBatchRequest): the service namespace, the operation and its
 * parameters in order. The property names are the element names on the wire.
 */
public class RequestObject implements Serializable {

    private static final long serialVersionUID = -3061529471395377741L;

    private String urnName;
    private String methodName;
    private Object[] parameters;

    public RequestObject() {
    }

    public String getUrnName() {
        return urnName;
    }

    public void setUrnName(String urnName) {
        this.urnName = urnName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }
}
