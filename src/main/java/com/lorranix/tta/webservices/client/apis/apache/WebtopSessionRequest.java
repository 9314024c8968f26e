/*
 * Client-side calls for remote webtop session operations: authentication, views, session end and
 * lookup, client info refresh, configuration and start of TCC items, and a family of admin calls
 * on other sessions. Each method follows the same steps. It makes a new list, adds its arguments
 * through setRequestParameter in signature order, and returns the String that the inherited
 * callService gives for the shared namespace and a fixed operation name. The admin methods take
 * the caller's own token first and then identify another session or a search by a separate
 * argument. The class holds no state besides the static namespace, so any order between, for
 * example, adminSearchStart, adminSearchNext and adminSearchEnd has to be kept by the caller.
 */
package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.Item;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class WebtopSessionRequest extends BaseRequest implements ILorranixWebtopSession {

    /**
     * Shared by every operation and by initCache in this class.
     */
    private final static String namespace = "http://sgd.sun.com/webservices/document/webtopsession";
    private static final long serialVersionUID = -1017933500074394739L;

    public WebtopSessionRequest(ServiceLocator locator) {
        super(locator);
    }

    /**
     * Unlike most methods here, this one takes no token; the user name and password are the first
     * two parameters.
     */
    public String authenticate(String userName, String password, String userAgent, String ipAddress)
            throws RemoteException {
        String operation = "authenticate";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, userName);
        setRequestParameter(requestParams, password);
        setRequestParameter(requestParams, userAgent);
        setRequestParameter(requestParams, ipAddress);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends the same four parameters as authenticate, in the same order, followed by the
     * userConfig and extraAuthInfo Item arrays.
     */
    public String authenticateExt(String userName, String password, String userAgent, String ipAddress,
                               Item[] userConfig, Item[] extraAuthInfo)
            throws RemoteException {

        String operation = "authenticateExt";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, userName);
        setRequestParameter(requestParams, password);
        setRequestParameter(requestParams, userAgent);
        setRequestParameter(requestParams, ipAddress);
        setRequestParameter(requestParams, userConfig);
        setRequestParameter(requestParams, extraAuthInfo);

        // true is passed only by the methods in this class that send an Item array:
        // authenticateExt, modifySession and setTCCConfigurationOverrides.
        return callService(namespace, operation, requestParams, true);
    }

    public String associateTCC(String authToken, String tccId) throws RemoteException {
        String operation = "associateTCC";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, tccId);

        return callService(namespace, operation, requestParams);
    }

    public String createView(String authToken, boolean multiViewCreate) throws RemoteException {
        String operation = "createView";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        // The boolean is handed to setRequestParameter as a primitive; the overload that receives
        // it is chosen at compile time.
        setRequestParameter(requestParams, multiViewCreate);

        return callService(namespace, operation, requestParams);
    }

    public String endSession(String authToken, boolean options) throws RemoteException {
        String operation = "endSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        // options is a single boolean sent after the token. adminEndSession and adminEndSessions
        // send their boolean last as well.
        setRequestParameter(requestParams, options);

        return callService(namespace, operation, requestParams);
    }

    public String endMultiViewSession(String authToken) throws RemoteException {
        String operation = "endMultiViewSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);

        return callService(namespace, operation, requestParams);
    }

    public String getSessionToken(String authToken) throws RemoteException {
        String operation = "getSessionToken";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Takes a sessionToken rather than an authToken, and sends it as the only parameter; nothing
     * in this class produces that value.
     */
    public String getSessionCookie(String sessionToken) throws RemoteException {
        String operation = "getSessionCookie";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, sessionToken);

        return callService(namespace, operation, requestParams);
    }

    public String restart(String authToken, String dataToSend) throws RemoteException {
        String operation = "restart";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        // dataToSend is passed on unchanged as the second parameter.
        setRequestParameter(requestParams, dataToSend);

        return callService(namespace, operation, requestParams);
    }

    public String lookupSession(String authToken, String[] attributeNames)
            throws RemoteException {
        String operation = "lookupSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    /**
     * The parameter order is token, the config Item array, then desktopSize.
     */
    public String modifySession(String authToken, Item[] config, String desktopSize)
            throws RemoteException {
        String operation = "modifySession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, config);
        setRequestParameter(requestParams, desktopSize);

        return callService(namespace, operation, requestParams, true);
    }

    public String refreshClientInfo(String authToken) throws RemoteException {
        String operation = "refreshClientInfo";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Same as refreshClientInfo but with an attribute name array added as a second parameter,
     * under its own operation name.
     */
    public String refreshClientInfoEx(String authToken, String[] attributeNames) throws RemoteException {
        String operation = "refreshClientInfoEx";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    /**
     * The positions xPos and yPos are Strings, not numbers, and they follow the tccId and
     * configData.
     */
    public String setTCCConfiguration(String authToken, String tccId,
                                       String configData, String xPos, String yPos) throws RemoteException {
        String operation = "setTCCConfiguration";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, tccId);
        setRequestParameter(requestParams, configData);
        setRequestParameter(requestParams, xPos);
        setRequestParameter(requestParams, yPos);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends the five parameters of setTCCConfiguration in the same order, then overrideParams as a
     * sixth.
     */
    public String setTCCConfigurationOverrides(String authToken, String tccId, String configData,
                                           String xPos, String yPos, Item[] overrideParams)
       throws RemoteException {
        String operation = "setTCCConfigurationOverrides";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, tccId);
        setRequestParameter(requestParams, configData);
        setRequestParameter(requestParams, xPos);
        setRequestParameter(requestParams, yPos);
        setRequestParameter(requestParams, overrideParams);

        return callService(namespace, operation, requestParams, true);
    }

    /**
     * The parameters are the same as setTCCConfiguration without configData: token, tccId, xPos
     * and yPos.
     */
    public String startTCC(String authToken, String tccId, String xPos, String yPos)
            throws RemoteException {
        String operation = "startTCC";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, authToken);
        setRequestParameter(requestParams, tccId);
        setRequestParameter(requestParams, xPos);
        setRequestParameter(requestParams, yPos);

        return callService(namespace, operation, requestParams);
    }

    /**
     * From here on the methods name the caller's token ownToken. It is always the first parameter,
     * ahead of any token or search that the call acts on.
     */
    public String adminCount(String ownToken, String criteria)
            throws RemoteException {
        String operation = "adminCount";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, criteria);

        return callService(namespace, operation, requestParams);
    }

    /**
     * ownToken, then otherToken, then options: three parameters.
     */
    public String adminEndSession(String ownToken, String otherToken, boolean options)
            throws RemoteException {
        String operation = "adminEndSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, otherToken);
        setRequestParameter(requestParams, options);

        return callService(namespace, operation, requestParams);
    }

    /**
     * The array form of adminEndSession. otherTokens is a String array, and this call does not
     * pass true to callService.
     */
    public String adminEndSessions(String ownToken, String[] otherTokens, boolean options)
            throws RemoteException {
        String operation = "adminEndSessions";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, otherTokens);
        setRequestParameter(requestParams, options);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends the attribute names after both tokens, so the other session's token sits second.
     */
    public String adminLookupSession(String ownToken, String otherToken, String[] attributeNames)
            throws RemoteException {
        String operation = "adminLookupSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, otherToken);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    public String adminSearchSession(String ownToken, String criteria, String[] attributeNames)
            throws RemoteException {
        String operation = "adminSearchSession";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, criteria);
        setRequestParameter(requestParams, attributeNames);

        return callService(namespace, operation, requestParams);
    }

    public String adminGetSessionPEInfo(String ownToken, String otherToken)
            throws RemoteException {
        String operation = "adminGetSessionPEInfo";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, otherToken);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends five parameters, in this order: ownToken, criteria, fields, pageSize and sortFields.
     * The utility client's adminSearchStart also adds baseDn, scope and filter under the same
     * operation name but a different namespace.
     */
    public String adminSearchStart(String ownToken, String criteria,
                                   String[] fields, int pageSize,
                                   String sortFields) throws RemoteException {
        String operation = "adminSearchStart";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, criteria);
        setRequestParameter(requestParams, fields);
        setRequestParameter(requestParams, pageSize);
        setRequestParameter(requestParams, sortFields);

        return callService(namespace, operation, requestParams);
    }

    /**
     * searchId and step are sent after ownToken. The class keeps no record of the search, so the
     * caller has to supply the searchId.
     */
    public String adminSearchNext(String ownToken, String searchId,
                                  int step) throws RemoteException {
        String operation = "adminSearchNext";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, searchId);
        setRequestParameter(requestParams, step);

        return callService(namespace, operation, requestParams);
    }

    /**
     * Sends only ownToken and searchId; nothing in this class checks that the search was started.
     */
    public String adminSearchEnd(String ownToken, String searchId) throws RemoteException {
        String operation = "adminSearchEnd";
        ArrayList requestParams = new  ArrayList();

        setRequestParameter(requestParams, ownToken);
        setRequestParameter(requestParams, searchId);

        return callService(namespace, operation, requestParams);
    }

    @Override
    public void initCache(int cacheSize) {
        // The cache size is passed twice, so initCache(30) becomes initCacheWork(namespace, 30,
        // 30), as in the user client.
        initCacheWork(namespace, cacheSize, cacheSize);
    }

}
