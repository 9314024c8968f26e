package com.lorranix.tta.webservices;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * A SOAP fault returned by the server: the local part of its fault code (see IFaultCodes), the
 * fault string, and the text of the fault's first detail element.
 */
public class TTAException extends RemoteException {

    private static final long serialVersionUID = -6702285880395360744L;

    private String m_FaultCode;
    private Vector m_FaultDetails;

    public TTAException(String faultCode, String faultString, Vector details) {
        super(faultString);
        m_FaultCode = faultCode;
        m_FaultDetails = details;
    }

    public String getFaultCode() {
        return m_FaultCode;
    }

    /**
     * Null when the fault carried no detail.
     */
    public Vector getFaultDetails() {
        return m_FaultDetails;
    }
}
