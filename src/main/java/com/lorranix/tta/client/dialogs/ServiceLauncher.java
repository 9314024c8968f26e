/*
 * Sends a service-policy variant of AsadLauncher's create-instance request. Its objectclass values
 * are top and servicepolicy, and its donotredirect flag defaults to true and can be changed with
 * setDoNotRedirect. Each serviceParams entry adds one attribute, and the request's second argument
 * is the session application name. Unlike the parent, it does not add the session user, password,
 * forceauthentication or session properties.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.protocol.AttributedRequest;
import com.lorranix.tta.client.protocol.DirectoryRequest;
import com.lorranix.tta.client.protocol.ObjectPath;

import java.util.Enumeration;
import java.util.Vector;

public class ServiceLauncher extends AsadLauncher {
    /**
     * Each element is a Vector whose first item is the attribute name and whose remaining items
     * are its String values.
     */
    private Vector serviceParams;
    private boolean doNotRedirect;

    public ServiceLauncher(SessionContext sessionContext, Vector serviceParams, Transport connection)
    throws LaunchException {
        super(sessionContext, connection);

        this.doNotRedirect = true;
        this.serviceParams = serviceParams;
    }

    public void setDoNotRedirect(boolean doNotRedirect) {
        this.doNotRedirect = doNotRedirect;
    }

    protected LaunchRequest createInstanceRequest(boolean forceAuthentication, int timeoutMillis)
    throws LaunchException {

        String sessionAppName = null;

        if (sessionState.getApplication() != null) {
            sessionAppName = new ObjectPath(sessionState.getApplication(), 1).getPath();
        }

        ObjectPath objectPath =
            new ObjectPath(connection.getSessionInfo().getTfnPrefix() + "/_service/sco/tta/applaunch/", 1);

        DirectoryRequest directoryRequest = new DirectoryRequest(objectPath, sessionAppName, 1);

        Vector objectClasses = new Vector();
        objectClasses.addElement("top");
        objectClasses.addElement("servicepolicy");
        this.addAttribute((AttributedRequest)directoryRequest, "objectclass", (Object) objectClasses);
        this.addAttribute(directoryRequest, "donotredirect", new Boolean(doNotRedirect));

        Vector singleObject;
        String key;
        int paramCount = 0;

        for (Enumeration args = serviceParams.elements(); args.hasMoreElements();) {
            singleObject = (Vector)args.nextElement();
            key = (String)singleObject.firstElement();
            // Removes the name in place, so the caller's Vector changes. Example: ["host", "a"]
            // becomes ["a"] and is sent as the single String attribute host = "a".
            singleObject.removeElementAt(0);
            if (singleObject.size() == 1) {
                this.addAttribute(directoryRequest, key, (String)singleObject.firstElement());
            } else {
                // Two or more values go out as one multi-valued attribute; a name with no values
                // gives an attribute with zero values.
                this.addAttribute((AttributedRequest)directoryRequest, key, (Object)singleObject);
            }
            paramCount++;
        }

        return new LaunchRequest(connection, directoryRequest, "CREATE_INSTANCE", timeoutMillis);
    }
}
