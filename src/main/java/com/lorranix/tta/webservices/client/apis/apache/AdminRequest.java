/*
 * Client stub for the admin service: runCommand collects its arguments into a list in the
 * operation's order and passes them, with the namespace and operation name, to the inherited
 * callService.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixAdmin;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class AdminRequest extends BaseRequest implements ILorranixAdmin {
    
    private static final long serialVersionUID = -3836539503568309942L;
    private final static String namespace = "http://sgd.sun.com/webservices/document/admin";

    public AdminRequest( ServiceLocator locator ) {
        super(locator);
    }


    // runCommand( xs:string, xs:string, xs:string, xs:string[] ): xs:string

    public String runCommand( String apiToken, String targetSession, String command, String[] args ) throws RemoteException {
        List parameters = new ArrayList();
        setRequestParameter(parameters, apiToken);
        setRequestParameter(parameters, targetSession);
        setRequestParameter(parameters, command);
        setRequestParameter(parameters, args);

        return super.callService(namespace, "runCommand", parameters);
    }

    @Override
    public void initCache(int maxElements) {
        // The datastore and emulator session stubs pass maxElements twice, but this one passes 0
        // as the second argument to initCacheWork.
        super.initCacheWork(namespace, 0, maxElements);
    }

}
