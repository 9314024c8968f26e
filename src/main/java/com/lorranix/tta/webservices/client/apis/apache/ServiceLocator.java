package com.lorranix.tta.webservices.client.apis.apache;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.ILorranixEvent;
import com.lorranix.tta.webservices.ILorranixExternalAuth;
import com.lorranix.tta.webservices.ILorranixPrint;
import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopContent;
import com.lorranix.tta.webservices.ILorranixWebtopSession;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Holds the base URL, the default and per-service endpoints and credentials, the cookies and the
 * gateway flag. Each get call builds a new request object bound to this locator. Per-service
 * settings are keyed by the interface's class name and take precedence over the defaults.
 */
public class ServiceLocator implements IServiceLocator, Serializable {
    
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 5324481895742509434L;
    
    /**
     * Each row holds the interface class name, the path appended to the base URL, and a short
     * name. Only row 0 drives the default base URL in setEndPoints, so reordering rows changes how
     * that default is derived.
     */
    private static final String[][] ENDPOINTS = { {
            ILorranixAdmin.class.getName(), "/axis/services/document/admin", "admin"}, {
            ILorranixDatastore.class.getName(), "/axis/services/document/datastore", "datastore"}, {
            ILorranixEmulatorSession.class.getName(), "/axis/services/document/emulatorsession", "emulatorsession"}, {
            ILorranixEvent.class.getName(), "/axis/services/document/event", "event"}, {
            ILorranixExternalAuth.class.getName(), "/axis/services/document/externalauth", "externalauth"}, {
            ILorranixPrint.class.getName(), "/axis/services/document/print", "print"}, {
            ILorranixUser.class.getName(), "/axis/services/document/user", "user"}, {
            ILorranixUtility.class.getName(), "/axis/services/document/utility", "utility"}, {
            ILorranixWebtopContent.class.getName(), "/axis/services/document/webtopcontent", "webtopcontent"}, {
            ILorranixWebtopSession.class.getName(), "/axis/services/document/webtopsession", "webtopsession"} };
    
    private String m_password;
    private String m_username;
    private URL m_port;
    private String m_BaseURL;
    private HashMap<String, String> m_servicePasswords = new HashMap<String, String>();
    private HashMap<String, String> m_serviceUsernames = new HashMap<String, String>();
    private HashMap<String, URL> m_servicePorts = new HashMap<String, URL>();
    private String[] m_requestCookies;
    private boolean m_gateway;
    
    /*
     * Default constructor, uses default locations for Web Services endpoints.
     */
    public ServiceLocator() {
        // null selects the default base URL.
        this(null);
    }
    
    /*
     * use baseURL as the BaseURL rather than the defaults.
     */
    public ServiceLocator(String baseURL) {
        setEndPoints(baseURL);
    }
    
    
    /*
     * The base URL that the endpoint paths are appended to.
     */
    public String getBaseURL() {
        return m_BaseURL;
    }
    
    /*
     * Setting the endpoints that will be used in service calls.
     * For Example, if we use "http://localhost", the full url for calling getXXX() will look like
     * "http://localhost/axis/services/document/xxxx".
     * If the provided baseDocURL is null then we will construct our own using the default endpoint.
     */
    public void setEndPoints(String baseDocURL) {
        if (baseDocURL != null) {
            while (baseDocURL.endsWith("/")) {
                baseDocURL = baseDocURL.substring(0, baseDocURL.length()-1);
            }
            m_BaseURL = baseDocURL;
        }
        else {
            // The default base comes from the port known for row 0's short name, with row 0's path
            // cut off the end.
            URL configuredUrl = BaseRequest.getPort(ENDPOINTS[0][2]);
            if (configuredUrl != null) {
                String baseUrl = configuredUrl.toString();
                m_BaseURL = baseUrl.substring(0, baseUrl.length() - ENDPOINTS[0][1].length());
            } else {
                // With an empty base, new URL is given a bare path, throws MalformedURLException
                // on the first row, and so sets no endpoint.
                m_BaseURL = "";
            }
        }
        try {
            // Overwrites any per-service port set earlier through setPort(String, URL), so call
            // that method afterwards to keep an override. After a full loop every listed interface
            // has its own entry, so the default from setPort(URL) is not reached for them.
            for (int i=0; i<ENDPOINTS.length; i++) {
                setPort(ENDPOINTS[i][0], new URL(m_BaseURL + ENDPOINTS[i][1]));
            }
        }
        catch (MalformedURLException e) {
            // a malformed base URL leaves the remaining endpoints unset
        }
    }
    
    /**
     * Setup the password. Used when active user validation is required.
     * The password is used as default password for all service unless
     * this is overriden by calling setPassword() for a specific web service.
     */
    public void setPassword(String password) {
        m_password = password;
    }
    
    /**
     * Setup the end point of the web services. Used when future calls
     * are to be made on the given port.
     * the port is used for all service calls unless this is overriden
     * by calling setPort() for a specific web service.
     */
    public void setPort(URL port) {
        m_port = port;
    }
    
    /**
     * Setup the username. Used when active user validation is required.
     * The username is used as default username for all service unless
     * this is overriden by calling setUsername() for a specific web service.
     */
    public void setUsername(String username) {
        m_username = username;
    }
    
    /**
     * Setup the password for a specific web service.
     *
     * @param webServiceName  class name of the web service interface on which
     *                        the password should be setup.
     * @param password        password to be used.
     */
    public void setPassword(String webServiceName, String password) {
        // The key must be the fully qualified interface name, such as
        // ILorranixEvent.class.getName(), because getPassword looks it up that way. The same
        // applies to setPort and setUsername.
        m_servicePasswords.put(webServiceName, password);
    }
    
    /**
     * Setup the end point of the web services. Used when future calls
     * are to be made on the given port for a specific web service.
     *
     * @param webServiceName  class name of the web service interface on which
     *                        the end point should be setup.
     * @param port            end point to be used.
     */
    public void setPort(String webServiceName, URL port) {
        m_servicePorts.put(webServiceName, port);
    }
    
    /**
     * Setup the username. Used when active user validation is required.
     *
     * @param webServiceName  class name of the web service interface on which
     *                        the username should be setup.
     * @param username        username to be used.
     */
    public void setUsername(String webServiceName, String username) {
        m_serviceUsernames.put(webServiceName, username);
    }
    
    /**
     * Uses the per-service port and credentials, or the defaults where none is set. Each call
     * returns a new request object; the same pattern holds for every service below.
     */
    public ILorranixAdmin getAdmin() {
        Class service = ILorranixAdmin.class;
        return getAdmin(getPort(service), getUsername(service), getPassword(service));
    }
    
    /**
     * The given URL replaces the port lookup, but credentials still come from the per-service or
     * default values.
     */
    public ILorranixAdmin getAdmin(URL url) {
        Class service = ILorranixAdmin.class;
        return getAdmin(url, getUsername(service), getPassword(service));
    }
    
    /**
     * Does no lookup: the given values, including nulls, go straight to setServer.
     */
    public ILorranixAdmin getAdmin(URL url, String username, String password) {
        AdminRequest theAdminRequest = new AdminRequest(this);
        theAdminRequest.setServer(url, username, password);
        return theAdminRequest;
    }
    
    public ILorranixDatastore getDatastore() {
        Class service = ILorranixDatastore.class;
        return getDatastore(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixDatastore getDatastore(URL url) {
        Class service = ILorranixDatastore.class;
        return getDatastore(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixDatastore getDatastore(URL url, String username, String password) {
        DatastoreRequest theDatastoreRequest = new DatastoreRequest(this);
        theDatastoreRequest.setServer(url, username, password);
        return theDatastoreRequest;
    }
    
    public ILorranixEmulatorSession getEmulatorSession() {
        Class service = ILorranixEmulatorSession.class;
        return getEmulatorSession(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixEmulatorSession getEmulatorSession(URL url) {
        Class service = ILorranixEmulatorSession.class;
        return getEmulatorSession(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixEmulatorSession getEmulatorSession(java.net.URL url, String username, String password) {
        EmulatorSessionRequest theEmulatorSessionRequest = new EmulatorSessionRequest(this);
        theEmulatorSessionRequest.setServer(url, username, password);
        return theEmulatorSessionRequest;
    }
    
    public ILorranixEvent getEvent() {
        Class service = ILorranixEvent.class;
        return getEvent(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixEvent getEvent(URL url) {
        Class service = ILorranixEvent.class;
        return getEvent(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixEvent getEvent(URL url, String username, String password) {
        Event theEventRequest = new Event(this);
        theEventRequest.setServer(url, username, password);
        return theEventRequest;
    }
    
    public ILorranixExternalAuth getExternalAuth() {
        Class service = ILorranixExternalAuth.class;
        return getExternalAuth(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixExternalAuth getExternalAuth(URL url) {
        Class service = ILorranixExternalAuth.class;
        return getExternalAuth(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixExternalAuth getExternalAuth(URL url, String username, String password) {
        ExternalAuthRequest theExternalAuthRequest = new ExternalAuthRequest(this);
        theExternalAuthRequest.setServer(url, username, password);
        return theExternalAuthRequest;
    }
    
    public ILorranixPrint getPrint() {
        Class service = ILorranixPrint.class;
        return getPrint(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixPrint getPrint(URL url) {
        Class service = ILorranixPrint.class;
        return getPrint(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixPrint getPrint(URL url, String username, String password) {
        PrintRequest thePrintRequest = new PrintRequest(this);
        thePrintRequest.setServer(url, username, password);
        return thePrintRequest;
    }
    
    public ILorranixUser getUser() {
        Class service = ILorranixUser.class;
        return getUser(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixUser getUser(URL url) {
        Class service = ILorranixUser.class;
        return getUser(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixUser getUser(URL url, String username, String password) {
        UserRequest theUserRequest = new UserRequest(this);
        theUserRequest.setServer(url, username, password);
        return theUserRequest;
    }
    
    public ILorranixUtility getUtility() {
        Class service = ILorranixUtility.class;
        return getUtility(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixUtility getUtility(URL url) {
        Class service = ILorranixUtility.class;
        return getUtility(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixUtility getUtility(URL url, String username, String password) {
        UtilityRequest theUtilityRequest = new UtilityRequest(this);
        theUtilityRequest.setServer(url, username, password);
        return theUtilityRequest;
    }
    
    public ILorranixWebtopContent getWebtopContent() {
        Class service = ILorranixWebtopContent.class;
        return getWebtopContent(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixWebtopContent getWebtopContent(URL url) {
        Class service = ILorranixWebtopContent.class;
        return getWebtopContent(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixWebtopContent getWebtopContent(URL url, String username, String password) {
        WebtopContentRequest theWebtopContentRequest = new WebtopContentRequest(this);
        theWebtopContentRequest.setServer(url, username, password);
        return theWebtopContentRequest;
    }
    
    public ILorranixWebtopSession getWebtopSession() {
        Class service = ILorranixWebtopSession.class;
        return getWebtopSession(getPort(service), getUsername(service), getPassword(service));
    }
    
    public ILorranixWebtopSession getWebtopSession(URL url) {
        Class service = ILorranixWebtopSession.class;
        return getWebtopSession(url, getUsername(service), getPassword(service));
    }
    
    public ILorranixWebtopSession getWebtopSession(URL url, String username, String password) {
        WebtopSessionRequest theWebtopSessionRequest = new WebtopSessionRequest(this);
        theWebtopSessionRequest.setServer(url, username, password);
        return theWebtopSessionRequest;
    }
    
    /*
     * Flag telling whether the gateway is enabled.
     */
    public void setGatewayEnabled (boolean gateway) {
        // Defaults to false until set.
        m_gateway = gateway;
    }
    
    public boolean isGatewayEnabled() {
        return m_gateway;
    }
    
    /*
     * Cookies received on the client side, kept so that they can be sent
     * along with later requests to the server.
     */
    protected void setRequestCookies(String[] requestCookies) {
        // Stores the caller's array itself, not a copy, so later changes to that array show up in
        // getRequestCookies.
        this.m_requestCookies = requestCookies;
    }
    
    protected String[] getRequestCookies() {
        return m_requestCookies;
    }
    
    /**
     * A null from the map, whether the key is absent or null was stored, falls back to the default
     * from setPort(URL), which may itself be null.
     */
    private URL getPort(Class serviceClass) {
        URL port = m_servicePorts.get(serviceClass.getName());
        if (port==null) {
            port = m_port;
        }
        return port;
    }
    
    /**
     * Only null falls back to the default, so an empty string stored for a service is used as is.
     */
    private String getPassword(Class serviceClass) {
        String password = m_servicePasswords.get(serviceClass.getName());
        if (password==null) {
            password = m_password;
        }
        return password;
    }
    
    /**
     * Same fallback rule as getPassword.
     */
    private String getUsername(Class serviceClass) {
        String username = m_serviceUsernames.get(serviceClass.getName());
        if (username==null) {
            username = m_username;
        }
        return username;
    }
    
}
