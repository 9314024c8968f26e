/*
 * Client-side proxy for the print web service. Every method builds a new list from its arguments
 * in signature order and sends it through the inherited callService, with the print namespace and
 * an operation name matching the method name, then returns the String reply. The three adminSearch
 * methods all place a search_ruid argument right after the token, so the same identifier ties
 * their calls together. ServiceLocator.getPrint creates instances and sets their server and
 * credentials before returning them.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixPrint;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class PrintRequest extends BaseRequest implements ILorranixPrint {

    private static final long serialVersionUID = 2145584143251165100L;
    /**
     * Used by every operation and by initCache, so all print calls share this one namespace.
     */
    private static final String namespace = "http://sgd.sun.com/webservices/document/print";
    
    public PrintRequest(ServiceLocator serviceLocator) {
        super(serviceLocator);
    }

    /**
     * The admin calls add ascid, where the user calls take only token.
     */
    public String adminCount(String token, String ascid) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, ascid);

        return callService(namespace, "adminCount", parameters);
    }

    /**
     * countJobs, cancelAllJobs and printAllJobs each send a one-value list holding only the token.
     */
    public String countJobs(String token) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);

        return callService(namespace, "countJobs", parameters);
    }

    public String cancelAllJobs(String token) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);

        return callService(namespace, "cancelAllJobs", parameters);
    }

    /**
     * The uuid array goes to setRequestParameter in one call after the token; printJobs builds the
     * same two-value request under another operation name.
     */
    public String cancelJobs(String token, String[] uuid) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, uuid);

        return callService(namespace, "cancelJobs", parameters);
    }

    /**
     * Two separate arrays follow the token, field before criteria.
     */
    public String lookupJobs(String token, String[] field, String[] criteria) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, field);
        setRequestParameter(parameters, criteria);

        return callService(namespace, "lookupJobs", parameters);
    }

    public String printAllJobs(String token) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);

        return callService(namespace, "printAllJobs", parameters);
    }

    public String printJobs(String token, String[] uuid) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, uuid);

        return callService(namespace, "printJobs", parameters);
    }

    /**
     * destination sits between the token and the search_criteria array; adminSearchStart also
     * takes that array, third after search_ruid.
     */
    public String search(String token, String destination, String[] search_criteria) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, destination);
        setRequestParameter(parameters, search_criteria);

        return callService(namespace, "search", parameters);
    }

    /**
     * Sends five values: token, search_ruid, search_criteria, maxReturned and ascid. maxReturned
     * is an int, like increment in adminSearchNext; these are the only two int arguments in this
     * class. ascid comes last here, not second as in adminCount.
     */
    public String adminSearchStart(String token, String search_ruid, String[] search_criteria, int maxReturned, String ascid) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, search_ruid);
        setRequestParameter(parameters, search_criteria);
        setRequestParameter(parameters, maxReturned);
        setRequestParameter(parameters, ascid);

        return callService(namespace, "adminSearchStart", parameters);
    }

    /**
     * Sends token, search_ruid and the int increment, with no ascid.
     */
    public String adminSearchNext(String token, String search_ruid, int increment) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, search_ruid);
        setRequestParameter(parameters, increment);

        return callService(namespace, "adminSearchNext", parameters);
    }

    /**
     * Sends only token and search_ruid, the identifier shared with adminSearchStart and
     * adminSearchNext.
     */
    public String adminSearchEnd(String token, String search_ruid) throws RemoteException {
        ArrayList parameters = new ArrayList();

        setRequestParameter(parameters, token);
        setRequestParameter(parameters, search_ruid);

        return callService(namespace, "adminSearchEnd", parameters);
    }

    @Override
    public void initCache(int needed) { initCacheWork(namespace, 0, needed); }
}
