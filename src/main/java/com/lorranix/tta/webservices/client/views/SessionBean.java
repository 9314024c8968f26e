package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixExternalAuth;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.Item;
import com.lorranix.tta.webservices.RequestObject;
import com.lorranix.tta.webservices.ResponseObject;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.impl.DynamicApplicationServerDetails;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @see ILorranixWebtopSession
 * @see ILorranixExternalAuth
 */
public class SessionBean implements Serializable {

    private static final long serialVersionUID = -98419209206246551L;

    private static final String[] TCC_ATTRS = { "connectionattributes:tccconnection"};
    private static final String PERSIST_PREFIX = "pd::";
    private static final String ARRAY_SUFFIX = ":array";
    private static final String RESOURCE_LOCATION = "com.lorranix.tta.resources.strings.JSPResources";
    private static final String DEFAULT_LANG = "en";
    private static final String DEFAULT_EVENTSVIEW_NAME = "DefaultEventsView";

    private IServiceLocator locator;
    private String sessionCookie;
    private String tccStartHelperId;
    private boolean isAdministrator;
    private boolean authenticated;
    private ViewManager viewManager;

    private HashMap<String, Object> applicationAttributes;
    private HashMap<String, Object> clientAttributes;
    private HashMap<String, Object> connectionAttributes;
    private HashMap<String, Object> serverAttributes;
    private HashMap<String, Object> localValues;

    private HashMap<String, Boolean> views;

    private Map<String, Map<String, List<DynamicApplicationServerDetails>>> dynamicAppServerDetailsCache;
    private Map<String, String> appDomainCache;
    private HashMap<String, String> dynamicAppPasscacheOverrides;
    private boolean tccAssociationAvail;
    private boolean persistedLocalValues;

    /**
     * The login fields are transient. A retry through authenticateMoreInfo therefore only works on
     * the same instance that received the fault.
     */
    private transient String loginUser;
    private transient String loginPassword;
    private transient Item[] loginItems;
    private transient DataRequest[] loginPrompts;
    private transient ArrayList<Item> pendingItems;
    private transient String loginDomain;
    private transient String loginLanguage;
    private boolean isEndingSession;

    private static final Map<String, ResourceBundle> sm_Bundles;
    private static final Map<String, String> sm_ValueMap;
    private static final String[] ESSENTIAL_ATTRS = { "scottasessionid", "scottasessionowner", "applicationattributes" };
    /**
     * This field is not serialized. It is created by initialise() and again by readObject when
     * the bean is deserialized.
     */
    protected transient Listener ssListener;

    static {
        // Runs once per class load. The two static maps are shared by every SessionBean.
        ResourceBundle defaultBundle = null;
        sm_Bundles = new HashMap<String, ResourceBundle>();
        sm_ValueMap = new HashMap<String, String>();

        try {
            defaultBundle = ResourceBundle.getBundle(RESOURCE_LOCATION);
        }
        catch (MissingResourceException mrex) {
            /* valid case - resources are optional */
        }

        if(defaultBundle != null) {
            Enumeration<String> bundleKeys = defaultBundle.getKeys();
            while(bundleKeys.hasMoreElements()) {
                String key = bundleKeys.nextElement();
                String value = (String)defaultBundle.getObject(key);
                // This is a reverse map from English text to bundle key, used to translate server
                // strings by their English value. If two keys share a value, the one enumerated
                // last wins.
                sm_ValueMap.put(value, key);
                // For these keys, the text before the first "{0" placeholder is also mapped. For
                // example, "Found {0} items" also registers "Found ". This is what
                // getSpecialKeyFromValue matches against.
                if(key.startsWith("I1_Supp") || key.startsWith("I2_Supp")) {
                    // Handle special keys by mapping the string up to the first placeholder argument
                    int end = value.indexOf("{0");
                    // A placeholder at position 0 leaves no prefix to register, so nothing extra
                    // is mapped.
                    if(end > 0) {
                    	value = value.substring(0, end);
                        sm_ValueMap.put(value, key);
                    }
                }
            }
        }
        // This can store null when the default bundle is absent. getBundle then returns that
        // cached null for DEFAULT_LANG without trying to load again.
        sm_Bundles.put(DEFAULT_LANG, defaultBundle);
    }

    /**
     * Constructs a SessionBean and initialises it.
     */
    public SessionBean() {
        initialise();
    }

    /**
     * Constructs a SessionBean and initialises it with the given session cookie.
     */
    public SessionBean(String sessionCookie) {
        // initialise() sets sessionCookie to null, so it must run before the cookie is assigned.
        initialise();
        this.sessionCookie = sessionCookie;
        try {
            // Any server failure is swallowed. The bean is then left with the cookie but no cached
            // attributes or restored values.
            loadPersistedData();
        }
        catch (RemoteException rex) {
            // ignore
        }
    }

    /**
     * Constructs a SessionBean and initialises it with the given service locator.
     */
    public SessionBean(IServiceLocator srlocator) {
        // The locator is assigned before initialise() so that initialise() does not fetch the
        // singleton.
        this.locator = srlocator;
        initialise();
    }

    /**
     * Constructs a SessionBean and initialises it with the given service locator and session cookie.
     */
    public SessionBean(IServiceLocator srlocator, String sessionCookie) {
        // Here initialise() runs first, so it picks up the singleton locator, which the next line
        // then replaces.
        initialise();
        this.locator = srlocator;
        this.sessionCookie = sessionCookie;
        try {
            loadPersistedData();
        }
        catch (RemoteException rex) {
            // ignore
        }
    }

    /**
     * Retrieves the ServiceLocator in use by this session.
     * 
     * @return a reference to the ServiceLocator.
     */
    public IServiceLocator getLocator() {
        return locator;
    }

    /**
     * Specifies the ServiceLocator to use for this session.
     */
    public void setLocator(IServiceLocator srlocator) {
        locator = srlocator;
    }

    /**
     * Authenticate a new Lorranix session.
     * 
     * @param username Name of the Lorranix user.
     * @param password Password of the Lorranix user.
     * @param scope Lorranix domain scope.
     * @param language Session language for localization.
     * @return XML String describing the user session properties.
     * @throws RemoteException
     */
    public String authenticate(String username, String password, String scope, String language) throws RemoteException {
        try {
            ILorranixWebtopSession session = locator.getWebtopSession();
            String response = session.authenticate(username, password, scope, language);
            // clear temproary login info saved during
            // any previous failed authentication
            loginLanguage = null;
            // Saved login state is cleared only once the server has accepted the credentials. On a
            // fault, handleAuthenticationFault decides what to keep.
            loginDomain = null;
            loginPassword = null;
            loginUser = null;
            loginItems = null;
            loginPrompts = null;
            pendingItems = null;
            handleResponse(response);
            authenticated = true;
            return response;
        }
        catch (RemoteException rex) {
            // The fault is recorded first so that authenticateMoreInfoPrompts and
            // authenticateMoreInfo can use it. The original exception is then rethrown.
            handleAuthenticationFault(username, password, scope, language, rex);
            throw rex;
        }
    }

    /**
     * Authenticate a new Lorranix session.
     * 
     * @param username Name of the Lorranix user.
     * @param password Password of the Lorranix user.
     * @param scope Lorranix domain scope.
     * @param language Session language for localization.
     * @param items Extra items for authentication.
     * @param previousItems Previously declared items for authentication.
     * @return XML String describing the user session properties.
     * @throws RemoteException
     */
    public String authenticateExt(String username, String password, String scope, String language, Item[] items,
            Item[] previousItems) throws RemoteException {
        try {
            ILorranixWebtopSession session = locator.getWebtopSession();

            // Items accumulate across calls until a successful login or a Client.LoginFailed
            // fault. items must not be null.
            if(pendingItems == null) {
                pendingItems = new ArrayList<Item>();
            }

            for(int i = 0; i < items.length; i++) {
                pendingItems.add(items[i]);
            }

            Item[] itemsArray = new Item[pendingItems.size()];
            pendingItems.toArray(itemsArray);

            // A null previousItems is sent as an empty array.
            if(previousItems == null || previousItems.length == 0) {
                previousItems = new Item[0];
            }

            String response = session.authenticateExt(username, password, scope, language, itemsArray, previousItems);
            loginLanguage = null;
            loginDomain = null;
            loginPassword = null;
            loginUser = null;
            loginItems = null;
            loginPrompts = null;
            pendingItems = null;
            handleResponse(response);
            authenticated = true;
            return response;
        }
        catch (RemoteException rex) {
            handleAuthenticationFault(username, password, scope, language, rex);
            throw rex;
        }
    }

    /**
     * Given additional parameters during a failed authentication : This " performs a second authentication which should
     * succeed as long as all essential parameters are provided.
     * 
     * @param items Extra items for authentication.
     * @return XML String describing the user session properties.
     * @throws RemoteException
     */
    public String authenticateMoreInfo(Item[] items, String language) throws RemoteException {
        try {
            ILorranixWebtopSession session = locator.getWebtopSession();

            if(pendingItems == null) {
                pendingItems = new ArrayList<Item>();
            }

            for(int i = 0; i < items.length; i++) {
                pendingItems.add(items[i]);
            }
            Item[] itemsArray = new Item[pendingItems.size()];
            pendingItems.toArray(itemsArray);

            if(loginItems == null) {
                loginItems = new Item[0];
            }
            // All credentials come from a previous AmbiguousLogin or PasswordAged fault. Without
            // one, they are null. The language argument is only used if this attempt faults again.
            String response = session.authenticateExt(loginUser, loginPassword, loginDomain, loginLanguage, itemsArray,
                    loginItems);
            loginLanguage = null;
            loginDomain = null;
            loginPassword = null;
            loginUser = null;
            loginItems = null;
            loginPrompts = null;
            pendingItems = null;
            handleResponse(response);
            authenticated = true;
            return response;
        }
        catch (RemoteException rex) {
            handleAuthenticationFault(loginUser, loginPassword, loginDomain, language, rex);
            throw rex;
        }
    }

    /**
     * Given additional parameters during a failed authentication : This " performs a second authentication which should
     * succeed as long as all essential parameters are provided.
     * 
     * @param items Extra items for authentication.
     * @return XML String describing the user session properties.
     * @throws RemoteException
     */
    public String authenticateMoreInfo(Item[] items) throws RemoteException {
        return authenticateMoreInfo(items, null);
    }

    /**
     * Destroys any resources associated with the currently active session. Removes the session ID from the session
     * listener.
     * 
     * @param removeEndpoint Not used.
     * @param ensureViewStartEnded Specifies whether the known views of the session are ended as well.
     * @return XML String that describes deactivation of the session.
     * @throws RemoteException
     */
    public String endSession(boolean removeEndpoint, boolean ensureViewStartEnded) throws RemoteException {
        // The session ID must be read before initialise() below, because initialise() clears
        // serverAttributes. This may trigger a server lookup.
        String scottaSessionId = getSessionId();

        int numViews = 0;
        ArrayList<String> ssViewNames = new ArrayList<String>();
        String viewAddressPrefix = "";
        if(sessionCookie != null && sessionCookie.lastIndexOf(":") != -1) {
            // For a cookie "a:b:c", the prefix is "a:b:" and the own view name is "c". Each known
            // view name is appended to the same prefix.
            viewAddressPrefix = sessionCookie.substring(0, sessionCookie.lastIndexOf(":") + 1);
            ssViewNames.add(sessionCookie.substring(sessionCookie.lastIndexOf(":") + 1));
        }
        else {
            // A cookie without ':' gives an empty prefix and an empty own view name.
            ssViewNames.add("");
        }

        if(ensureViewStartEnded && this.views != null) {
            for(String viewName : views.keySet()) {
                numViews++;
                ssViewNames.add(viewName);
            }
        }
        // One slot deregisters event listeners, one ends the cookie's own view, and one slot is
        // added per known view. With 3 views this gives 5 requests, and ssViewNames holds 1 + 3
        // names to fill slots 1 to 4.
        RequestObject[] rq = new RequestObject[2 + numViews];
        EventsView ev = getEventsView();
        Enumeration<String> elNames = ev.getRegisteredEventListeners();
        ArrayList<String> namesOfElsToDeregister = new ArrayList<String>();
        while(elNames.hasMoreElements()) {
            IResponse el = ev.getRegisteredEventListener(elNames.nextElement());
            if(el != null) {
                String eventName = el.getAttribute("eventname")[0];
                /*
                 * Deregister everything but Logout, SessionGrabbed and Tcc events. They will be deregistered by the
                 * outstanding EventListener on endSession.
                 */
                if(!("Logout".equals(eventName) || "SessionGrabbed".equals(eventName) || "Tcc".equals(eventName))) {
                    namesOfElsToDeregister.add(eventName);
                }
            }
        }
        // Now create a RequestObject to deregister all the eventnames
        // in namesOfElsToDeregister.
        String[] newNames = new String[namesOfElsToDeregister.size()];
        namesOfElsToDeregister.toArray(newNames);
        rq[0] = new RequestObject();
        rq[0].setUrnName("http://sgd.sun.com/webservices/document/event");
        rq[0].setMethodName("deregisterNamedEventListeners");
        // The deregistration runs in the same batch, ahead of the endSession requests, under the
        // same cookie.
        rq[0].setParameters(new Object[] { sessionCookie, newNames });

        int i = 1;
        for(String ssViewName : ssViewNames) {
            rq[i] = new RequestObject();
            rq[i].setUrnName("http://sgd.sun.com/webservices/document/webtopsession");
            rq[i].setMethodName("endSession");
            rq[i].setParameters(new Object[] { viewAddressPrefix + ssViewName, true });
            i++;
        }
        ILorranixUtility utl = locator.getUtility();
        // The flag stays true if sendBatchRequest throws, because initialise(), which resets it,
        // is then never reached.
        this.isEndingSession = true;
        ResponseObject[] ros = utl.sendBatchRequest(sessionCookie, rq);
        // reset all bean fields to null
        initialise();
        // initialise() has just cleared the cookie and all cached attributes, but it keeps the
        // locator and ssListener, so the listener entry can still be removed here.
        if(scottaSessionId != null) {
            ssListener.remove(scottaSessionId);
        }
        // The result is the response to the endSession request for the cookie's own view, not the
        // event deregistration in slot 0.
        return ros[1].getXML();
    }

    /**
     * Overloaded method available for backwards compatibility - equivalent to
     * SessionBean.endSession(removeEndpoint, false)
     */
    public String endSession(boolean removeEndpoint) throws RemoteException {
        return endSession(removeEndpoint, false);
    }

    /**
     * Destroys any resources associated with the currently active session.
     * 
     * @return XML String that describes deactivation of the session.
     * @throws RemoteException
     */
    public String endMultiViewSession() throws RemoteException {
        String scottaSessionId = getSessionId();
        // Exactly two requests are sent: deregistration, then endMultiViewSession. Only the second
        // response is returned.
        RequestObject[] rq = new RequestObject[2];
        EventsView ev = getEventsView();
        Enumeration<String> elNames = ev.getRegisteredEventListeners();
        ArrayList<String> namesOfElsToDeregister = new ArrayList<String>();
        while(elNames.hasMoreElements()) {
            IResponse el = ev.getRegisteredEventListener(elNames.nextElement());
            if(el != null) {
                String eventName = el.getAttribute("eventname")[0];
                /*
                 * Deregister everything but Logout, SessionGrabbed and Tcc events. They will be deregistered by the
                 * outstanding EventListener on endSession.
                 */
                if(!("Logout".equals(eventName) || "SessionGrabbed".equals(eventName) || "Tcc".equals(eventName))) {
                    namesOfElsToDeregister.add(eventName);
                }
            }
        }
        // Now create a RequestObject to deregister all the eventnames
        // in namesOfElsToDeregister.
        String[] newNames = new String[namesOfElsToDeregister.size()];
        namesOfElsToDeregister.toArray(newNames);
        rq[0] = new RequestObject();
        rq[0].setUrnName("http://sgd.sun.com/webservices/document/event");
        rq[0].setMethodName("deregisterNamedEventListeners");
        rq[0].setParameters(new Object[] { sessionCookie, newNames });

        rq[1] = new RequestObject();
        rq[1].setUrnName("http://sgd.sun.com/webservices/document/webtopsession");
        rq[1].setMethodName("endMultiViewSession");
        rq[1].setParameters(new Object[] { sessionCookie });
        ILorranixUtility utl = locator.getUtility();
        this.isEndingSession = true;
        ResponseObject[] ros = utl.sendBatchRequest(sessionCookie, rq);
        // reset all bean fields to null
        initialise();
        if(scottaSessionId != null) {
            ssListener.remove(scottaSessionId);
        }
        return ros[1].getXML();
    }

    /**
     * Retrieves information about the current session.
     * 
     * @param items Array of the names of items related to this session to be retrieved.
     * @return XML String that describes the session in detail.
     */
    public String lookupSession(String[] items) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        String response = session.lookupSession(sessionCookie, items);
        handleResponse(response);
        return response;
    }

    /**
     * Modifies the properties of the current session.
     * 
     * @param items Array of session items to modify.
     * @param mode String describing the type of modification to make.
     * @return XML String that corresponds to the modified session.
     */
    public String modifySession(Item[] items, String mode) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        String response = session.modifySession(sessionCookie, items, mode);
        handleResponse(response);
        return response;
    }

    /**
     * Returns fresh value for session information currently pertaining to the user.
     * 
     * @return XML String that describes client information.
     * @throws RemoteException
     */
    public String refreshClientInfo() throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        String response = session.refreshClientInfo(sessionCookie);
        handleResponse(response);
        return response;
    }

    /**
     * End a session and start a new one with default settings.
     * 
     * @return XML String that describes the new session.
     * @throws RemoteException
     */
    public String restart(String scope) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        String response = session.restart(sessionCookie, scope);
        handleResponse(response);
        return response;
    }

    /**
     * Changes the user identity for the current session.
     * 
     * @param scope Lorranix domain scope.
     * @param language Desired language of the session.
     * @param domain Name of the Lorranix domain.
     * @param username Name of the Lorranix user.
     * @param password Password of the Lorranix user.
     * @return XML String that describes the user session properties.
     * @throws RemoteException
     */
    public String setSessionIdentity(String scope, String domain, String language, String username, String password)
            throws RemoteException {

        // The credentials are registered on the locator under the external-auth interface name
        // before that service is fetched. No session cookie is passed to it.
        locator.setUsername(ILorranixExternalAuth.class.getName(), username);
        locator.setPassword(ILorranixExternalAuth.class.getName(), password);
        ILorranixExternalAuth session = locator.getExternalAuth();
        String response = session.setSessionIdentity(scope, domain, language);
        handleResponse(response);
        // Reached only if the call did not throw.
        authenticated = true;
        return response;
    }

    /**
     * Sets a group of configuration variables.
     * 
     * @param file Name of the configuration file.
     * @param section Name of the configuration section in the file.
     * @param target Path describing the connection object.
     * @throws RemoteException
     */
    public void setTCCConfiguration(String file, String section, String target, String mode) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        session.setTCCConfiguration(sessionCookie, file, section, target, mode);
    }

    /**
     * Sets a group of configuration overrides variables.
     * 
     * @param file Name of the configuration file.
     * @param section Name of the configuration section in the file.
     * @param target Path describing the connection object.
     * @param items Array of configuration items.
     * @throws RemoteException
     */
    public void setTCCConfigurationOverrides(String file, String section, String target, String mode,
            Item[] items) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        session.setTCCConfigurationOverrides(sessionCookie, file, section, target, mode, items);
    }

    /**
     * Connects the user to an application by executing its startTCC code.
     * 
     * @param codeFragment XML code fragment describing the application.
     * @param target Path describing the connection object.
     * @param component Description of the role of the settings in the code fragment.
     * @return String meant to be fed directly into the TCC.run method.
     * @throws RemoteException
     */
    public String startTCC(String codeFragment, String target, String component) throws RemoteException {
        ILorranixWebtopSession session = locator.getWebtopSession();
        String response = session.startTCC(sessionCookie, codeFragment, target, component);
        IResponse rsp = new ResponseParser().parse(response);

        // store connection attributes locally
        storeAttributes(this.connectionAttributes, rsp);

        // A response without a code fragment yields "", never null.
        String tccCodeFragment = rsp.getAttribute("codefragment")[0];
        if(tccCodeFragment == null) {
            tccCodeFragment = "";
        }
        // This stores the code fragment passed in, not the one returned by the server.
        this.tccStartHelperId = codeFragment;
        return tccCodeFragment;
    }

    /**
     * Associates the emulator connection with a currently running application if present.
     * 
     * @return true if successful.
     */
    public boolean associateTCC() {
        String assocView = null;
        boolean associated = false;
        // The first view whose TCC state is true is chosen. HashMap order is unspecified, so with
        // several such views the choice is arbitrary.
        for(Map.Entry<String, Boolean> entry : views.entrySet()) {
            boolean value = (entry.getValue()).booleanValue();
            if(value) {
                assocView = entry.getKey();
                associated = true;
                break;
            }
        }
        if(associated) {
            try {
                ILorranixWebtopSession session = locator.getWebtopSession();
                session.associateTCC(sessionCookie, assocView);
            }
            catch(Exception ex) {
                // Any failure, not only RemoteException, is reported as false.
                associated = false;
            }
        }
        tccAssociationAvail = false; // reset so as to avoid making this call
        // unnecessarily next time
        return associated;
    }

    /**
     * Returns the version information for SGD.
     * 
     * @return XML String that describes version information.
     * @throws RemoteException
     */
    public String getVersion() throws RemoteException {
        String cmd = "version";

        return locator.getAdmin().runCommand(sessionCookie, "", cmd, new String[] {}); // empty
    }

    public HashMap<String, CombinedView> getCombinedViews() {
        if(this.viewManager == null) {
            // The manager is created lazily with whatever cookie is current. handleResponse keeps
            // it updated, and initialise() drops it.
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        return viewManager.getCombinedViews();
    }

    public CombinedView getCombinedView(String viewName) {
        CombinedView combinedView;

        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        combinedView = viewManager.getCombinedView(viewName);
        if(combinedView == null) {
            String userId = getUsername();
            combinedView = viewManager.createCombinedView(viewName, userId);
            combinedView.setLocator(locator);
        }
        return combinedView;
    }

    /**
     * Method to get a {@link HashMap} of {@link EmulatorSessionsView}'s for this session.
     * 
     * @return a {@link HashMap} that maps EmulatorSessionsView names to {@link EmulatorSessionsView} objects.
     */
    public HashMap<String, EmulatorSessionsView> getEmulatorSessionsViews() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        return viewManager.getEmulatorSessionsViews();
    }

    /**
     * Method to get an {@link EmulatorSessionsView}.
     *
     * @param viewName the name of the {@link EmulatorSessionsView} to be retrieved.
     * @return the {@link EmulatorSessionsView} for the given name.
     */
    public EmulatorSessionsView getEmulatorSessionsView(String viewName) {
        EmulatorSessionsView emulatorSessionsView;

        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        emulatorSessionsView = viewManager.getEmulatorSessionsView(viewName);
        if(emulatorSessionsView == null) {
            String userId = getUsername();
            emulatorSessionsView = viewManager.createEmulatorSessionsView(viewName, userId);
            emulatorSessionsView.setLocator(locator);
        }
        return emulatorSessionsView;
    }

    /**
     * Retrieve the Webtop views from the session.
     * 
     * @return a HashMap containing all the Webtop views.
     */
    public HashMap<String, WebtopViewBean> getWebtopViews() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }

        return viewManager.getWebtopViews();
    }

    /**
     * Retrieve a Webtop view, creating it if it does not exist yet.
     * 
     * @param viewName the name of the view that should be retrieved.
     */
    public WebtopViewBean getWebtopView(String viewName) {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        WebtopViewBean view = viewManager.getWebtopView(viewName);
        if(view == null) {
            view = viewManager.createWebtopView(viewName);
            view.setLocator(locator);
        }
        return view;
    }

    public HashMap<String, PrintJobsView> getPrintJobsViews() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }

        return viewManager.getPrintJobsViews();
    }

    public PrintJobsView getPrintJobsView(String viewName) {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        PrintJobsView pjv = viewManager.getPrintJobsView(viewName);
        if(pjv == null) {
            String userId = getUsername();
            pjv = viewManager.createPrintJobsView(viewName, userId);
            pjv.setLocator(locator);
        }
        return pjv;
    }

    public HashMap<String, EventsView> getEventsViews() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        return viewManager.getEventsViews();
    }

    public EventsView getEventsView() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }

        EventsView view = viewManager.getEventsView(DEFAULT_EVENTSVIEW_NAME);
        if(view == null) {
            view = viewManager.createEventsView(DEFAULT_EVENTSVIEW_NAME);
            view.setLocator(locator);
        }
        return view;
    }

    /**
     * Method to return a HashMap of all the {@link WebtopGroupContainer}s for this user.
     * 
     * @return a HashMap mapping the {@link WebtopGroupContainer} name to the {@link WebtopGroupContainer} object.
     */
    public HashMap<String, WebtopGroupContainer> getWebtopGroupViews() {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }

        return viewManager.getWebtopGroupViews();
    }

    /**
     * Method to retrieve a {@link WebtopGroupContainer} from the view manager. If none is held for the given name, then
     * one will be created.
     * 
     * @param groupName the name of the {@link WebtopGroupContainer} to be retrieved.
     * @return the {@link WebtopGroupContainer} for the given name.
     */
    public WebtopGroupContainer getWebtopGroupContainer(String groupName) {
        if(this.viewManager == null) {
            this.viewManager = new ViewManager(this.sessionCookie);
        }
        WebtopGroupContainer groupContainer = viewManager.getWebtopGroupView(groupName);
        if(groupContainer == null) {
            groupContainer = viewManager.createWebtopGroupView(groupName);
        }
        return groupContainer;
    }

    /**
     * Returns the session ID of the current session.
     * 
     * @return the session ID.
     */
    public String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * Returns the current theme, as set by the user in Webtop options, or the default.
     * 
     * @return the theme.
     */
    public String getTheme() {
        return getAttribute("applicationattributes", "scottatheme");
    }

    /**
     * Retrieves the user's first and last names.
     * 
     * @return the String containing the user's name, or null.
     */
    public String getDisplayName() {
        // A missing name triggers a user lookup. Any failure leaves the result null.
        String displayName = getAttribute("applicationattributes", "cn");
        if(displayName == null) {
            try {
                String[] cns = { "cn" };
                String response = lookupUser(cns);
                handleResponse(response);
                displayName = getAttribute("applicationattributes", "cn");
            }
            catch (RemoteException rex) {
                // ignore
            }
        }
        return displayName;
    }

    /**
     * Retrieves the helper id given to a prior startTCC() request during this session.
     * 
     * @return the String containing the helper id, or null.
     */
    public String getStartTCCHelperId() {
        return this.tccStartHelperId;
    }

    /**
     * Determines whether or not we are in the process of ending a session.
     */
    public boolean isEndingSession() {
        return isEndingSession;
    }

    /**
     * Boolean value specifying if the current user has administrator access.
     */
    public boolean getIsAdministrator() {
        return isAdministrator;
    }

    /**
     * Convenience method for storing values with the session.
     */
    public void addValue(String key, Object value) {
        // Null keys and values are dropped silently, so a value cannot be cleared by storing null.
        // Use removeValue instead.
        if(key == null || value == null) { // ignore null values
            return;
        }
        localValues.put(key, value);
    }

    /**
     * Convenience method for retrieving values stored with the session.
     */
    public Object removeValue(String key) {
        Object value = null;
        if(key != null) {
            value = localValues.remove(key);
            // Once values have been restored from the server, a miss is retried with the key in
            // lower case.
            if(value == null && persistedLocalValues) {
                value = localValues.remove(key.toLowerCase());
            }
        }
        return value;
    }

    /**
     * Convenience method for retrieving values stored with the session.
     */
    public Object getValue(String key) {
        Object value = null;
        if(key != null) {
            value = localValues.get(key);
            if(value == null && persistedLocalValues) {
                value = localValues.get(key.toLowerCase());
            }
        }
        return value;
    }

    /**
     * Checks with the server whether the session is authenticated by looking up a session attribute.
     * 
     * @return true if the lookup succeeded
     */
    public boolean isReallyAuthenticated() {
        try {
            String[] prop = { "scottasessiontemplateowner" };
            lookupSession(prop);
            // A successful lookup also refreshes the cached attributes through handleResponse. Any
            // RemoteException marks the bean unauthenticated.
            authenticated = true;
        }
        catch (RemoteException rex) {
            authenticated = false;
        }
        return authenticated;
    }

    /**
     * Checks whether the SessionBean thinks it has authentication. If authentication is guaranteed for this session
     * then this method returns the cached value. Note that this may differ from the real authentication state.
     * 
     * @return true if we believe to be authenticated
     */
    public boolean haveAuthentication() {
        String sessionId = getAttribute("serverattributes", "scottasessionid");
        if(sessionId != null) {
            // The listener is only consulted when a session ID is cached. States other than TRUE,
            // FALSE and CLEARED keep the cached flag, and no server call is made.
            int newAuth = ssListener.isAuthenticated(sessionId);
            if(newAuth == ssListener.STATE_TRUE) {
                authenticated = true;
            }
            else if(newAuth == ssListener.STATE_FALSE || newAuth == ssListener.STATE_CLEARED) {
                authenticated = false;
            }
        }
        return authenticated;
    }

    /**
     * Defines whether or not the SessionBean has authentication.
     * 
     * @return true if we believe to be authenticated
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Retrieves information about the current user.
     * 
     * @param items Array of the names of items related to this user to be retrieved.
     * @return XML String that describes the user in detail.
     */
    public String lookupUser(String[] items) throws RemoteException {
        return locator.getUser().lookupUser(sessionCookie, items);
    }

    /**
     * Retrieves information about the current user's preferences.
     * 
     * @param items Array of the names of items related to this user's preferences to be retrieved.
     * @return XML String that describes the user's preferences in detail.
     */
    public String lookupPrefs(String[] items) throws RemoteException {
        return locator.getUser().lookupPrefs(sessionCookie, items);
    }

    /**
     * Modifies the user's preferences.
     * 
     * @param items Array of user preferences items to modify.
     * @return XML String that contains success message on operation.
     */
    public String modifyPrefs(Item[] items) throws RemoteException {
        return locator.getUser().modifyPrefs(sessionCookie, items);
    }

    /**
     * Utility method to retrieve an Object from the store HashMaps for this session. Checks for individual objects only
     * - to retrieve objects stored as arrays use getAttributeArray.
     * 
     * @param scope Scope limit indicator, not required but recommended, may be one of applicationattributes,
     *            clientattributes, connectionattributes and serverattributes, or null to check all scopes.
     * @param key Attribute name or key.
     * @return Object stored for this key, or null if nothing is stored.
     */
    public Object getAttributeObject(String scope, String key) {
        if("applicationattributes".equals(scope)) {
            return this.applicationAttributes.get(key);
        }
        else if("clientattributes".equals(scope)) {
            return this.clientAttributes.get(key);
        }
        else if("connectionattributes".equals(scope)) {
            return this.connectionAttributes.get(key);
        }
        else if("serverattributes".equals(scope)) {
            return this.serverAttributes.get(key);
        }
        else {
            // don't know the scope, so we must check in each one
            Object value;
            // An unknown or null scope searches application, client, connection and server
            // attributes in that order. The first non-null value wins.
            value = this.applicationAttributes.get(key);
            if(value != null) {
                return value;
            }

            value = this.clientAttributes.get(key);
            if(value != null) {
                return value;
            }
            value = this.connectionAttributes.get(key);
            if(value != null) {
                return value;
            }
            return this.serverAttributes.get(key);
        }
    }

    /**
     * Utility method to retrieve an array of objects from the store HashMaps for this session. Checks for individual
     * objects that are arrays with an added ARRAY_SUFFIX into the key. If nothing is found, checks for an individual
     * object itself and if found returns a single element array.
     * 
     * @param scope Scope limit indicator, not required but recommended, may be one of applicationattributes,
     *            clientattributes, connectionattributes and serverattributes, or null to check all scopes.
     * @param key Attribute name or key.
     * @return Object array stored for this key, or String single element array containing obect for this key.
     */
    public String[] getAttributeArray(String scope, String key) {
        StringBuilder builder = new StringBuilder(key);
        builder.append(ARRAY_SUFFIX);
        // Multi-valued attributes come back as the full array. For a single value, this returns a
        // one-element array whose element is null when the key is unknown.
        String[] result = (String[])getAttributeObject(scope, builder.toString());
        if(result == null) {
            result = new String[1];
            result[0] = (String)getAttributeObject(scope, key);
        }
        return result;
    }

    /**
     * Utility method to retrieve String from the store HashMaps for this session.
     * 
     * @param scope Scope limit indicator, not required but recommended, may be one of applicationattributes,
     *            clientattributes, connectionattributes and serverattributes, or null to check all scopes.
     * @param key Attribute name or key.
     * @return the String for this key, or null if nothing is stored.
     */
    public String getAttribute(String scope, String key) {
        return (String)getAttributeObject(scope, key);
    }

    /**
     * If a pre-login call : java.rmi.RemoteException : Client.AmbiguousLogin has been made then the caller should make
     * this call to retrieve an array of DataRequest objects describing the items required for this session
     */
    public DataRequest[] authenticateMoreInfoPrompts() {
        // if there are message prompts then we add them to DataRequests
        DataRequest[] reqData = null;
        if(loginPrompts != null) {
            // This is a shallow copy. It returns null when the last fault left no prompts.
            reqData = new DataRequest[loginPrompts.length];
            System.arraycopy(loginPrompts, 0, reqData, 0, loginPrompts.length);
        }
        return reqData;
    }

    /**
     * Checks whether the SessionBean thinks it has emulator connection.
     * 
     * @return True if Session Bean state is true
     */
    public boolean haveTccConnection() {
        /*
         * Retrieve the session ID - this doubles up as a check for valid session in local & distributed listener's
         * methods.
         */
        String scottaSessionId = getAttribute("serverattributes", "scottasessionid");
        Object serverSideHandler = getValue("serversidehandler");
        // check in local & distributed session listener caches
        if(ssListener.haveTccConnection(scottaSessionId) == ssListener.STATE_TRUE) {
            return true;
        }

        try {
            /*
             * We are only interested in the tccconnection attribute in webtopsession structure of values returned.
             */
            lookupSession(SessionBean.TCC_ATTRS);
        }
        catch (RemoteException rex) {
            // ignore
        }

        String haveTccConn = getAttribute("connectionattributes", "tccconnection");
        boolean tccConnected = false;
        // If we get a failed login these will both return null
        if(haveTccConn != null) {
            // If the lookup failed, this reads whatever tccconnection value was cached before.
            // Parsing ignores case, and anything but "true" gives false.
            tccConnected = Boolean.valueOf(haveTccConn).booleanValue();
        }

        /*
         * If we have a tccconnection & we have this session ID in the ssListener cache but have not associated the
         * TCC_CONNECTION_STATE attribute then we need to do so for future lookups.
         */
        if(serverSideHandler != null && tccConnected) {
            // The result is written back to the listener only when a "serversidehandler" local
            // value exists.
            ssListener.setTccConnection(scottaSessionId, ssListener.STATE_TRUE);
        }
        return tccConnected;
    }

    /**
     * Initialises the bean's fields.
     */
    private void initialise() {
        // This keeps the locator and ssListener. Maps are cleared in place rather than replaced,
        // so references obtained earlier through getValues or the cache getters are emptied as
        // well.
        this.isEndingSession = false;
        this.sessionCookie = null;
        this.tccStartHelperId = null;
        this.tccAssociationAvail = false;
        this.viewManager = null;
        this.authenticated = false;

        if(localValues == null) {
            this.localValues = new HashMap<String, Object>(8);
        }
        else {
            localValues.clear();
        }

        if(views == null) {
            this.views = new HashMap<String, Boolean>(4);
        }
        else {
            views.clear();
        }

        if(applicationAttributes == null) {
            this.applicationAttributes = new HashMap<String, Object>(8);
        }
        else {
            applicationAttributes.clear();
        }

        if(clientAttributes == null) {
            this.clientAttributes = new HashMap<String, Object>(32);
        }
        else {
            clientAttributes.clear();
        }

        if(connectionAttributes == null) {
            this.connectionAttributes = new HashMap<String, Object>(32);
        }
        else {
            connectionAttributes.clear();
        }

        if(serverAttributes == null) {
            this.serverAttributes = new HashMap<String, Object>(32);
        }
        else {
            serverAttributes.clear();
        }

        if(this.dynamicAppServerDetailsCache == null) {
            this.dynamicAppServerDetailsCache = new HashMap<String, Map<String, List<DynamicApplicationServerDetails>>>();
        }
        else {
            this.dynamicAppServerDetailsCache.clear();
        }

        if(this.dynamicAppPasscacheOverrides == null) {
            this.dynamicAppPasscacheOverrides = new HashMap<String, String>();
        }
        else {
            this.dynamicAppPasscacheOverrides.clear();
        }

        if(this.appDomainCache == null) {
            this.appDomainCache = new HashMap<String, String>();
        }
        else {
            this.appDomainCache.clear();
        }
        /*
         * Obtain a reference to the ServiceLocator singleton if no locator was given.
         */
        if(locator == null) {
            // The singleton is fetched only when no locator is set.
            locator = ServiceLocatorHolder.getLocator();
        }

        loginUser = null;
        loginPassword = null;
        loginItems = null;
        loginPrompts = null;
        pendingItems = null;
        loginLanguage = null;
        loginDomain = null;

        if(ssListener == null) {
            ssListener = new Listener();
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        ssListener = new Listener();
    }

    /**
     * Stores a ResponseObject's session attributes within the given SessionBean HashMap.
     * 
     * @param aMap HashMap, one of ApplicationAttributes, ClientAttributes, ConnectionAttributes, ServerAttributes.
     * @param structure IResponse representing the session structure for this ResponseObject.
     */
    private void storeAttributes(HashMap<String, Object> aMap, IResponse structure) {

        if(aMap == null || structure == null) {
            return;
        }

        Enumeration<?> attribNames = structure.getAttributeNames();
        while(attribNames.hasMoreElements()) {
            String attribName = (String)attribNames.nextElement();
            String[] attribValue = structure.getAttribute(attribName);
            // The first value is always stored under the plain key. The whole array is also stored
            // under key + ARRAY_SUFFIX only when there are two or more values. Entries are only
            // added or overwritten; nothing here removes a key.
            aMap.put(attribName, attribValue[ 0]);
            if(attribValue.length > 1) {
                StringBuilder builder = new StringBuilder(attribName);
                builder.append(ARRAY_SUFFIX);
                aMap.put(builder.toString(), attribValue);
            }
        }
    }

    /**
     * Constructs an IResponse representation of SGD's XML output for storage by the session bean.
     * 
     * @param response String XML response from SGD.
     */
    private void handleResponse(String response) {
        // An empty or null response leaves all cached state unchanged.
        if(response == null || response.length() == 0)
            return;
        String theme = null;
        String displayname = null;

        // Save the SGD session ID. If it differs after the response
        // has been stored, the listener entry of the old session
        // is removed.
        String oldSGDSessionID = getAttribute("serverattributes", "scottasessionid");

        IResponse rsp = new ResponseParser().parse(response);
        if(rsp != null) {
            String attribValue[] = rsp.getAttribute("scottatheme");
            if((attribValue[ 0]) != null) {
                theme = attribValue[ 0];
            }

            attribValue = rsp.getAttribute("scottasessioncookie");
            if((attribValue[ 0]) != null) {
                sessionCookie = attribValue[ 0];
                // Existing views are kept on the same cookie as the bean.
                if(this.viewManager != null) {
                    viewManager.setSessionCookie(sessionCookie);
                }
            }

            attribValue = rsp.getAttribute("cn");
            if((attribValue[ 0]) != null) {
                displayname = attribValue[ 0];
            }

            attribValue = rsp.getAttribute("isadministrator");
            if((attribValue[ 0]) != null) {
                isAdministrator = Boolean.valueOf(attribValue[ 0]).booleanValue();
            }

            attribValue = rsp.getAttribute("pwdpolicy");
            if((attribValue[ 0]) != null) {
                addValue("pwdpolicy", attribValue[ 0]);
            }

            Enumeration<IResponse> children = rsp.getChildren();
            IResponse element;

            while(children.hasMoreElements()) {
                element = children.nextElement();
                // Children of "webtopsession" are attribute groups one level deeper. Other
                // top-level children are treated as groups directly. storeGroupedAttributes
                // ignores unknown group names.
                if("views".equals(element.getElementName())) {
                    storeViewAttributes(element);
                }
                else if("webtopsession".equals(element.getElementName())) {
                    Enumeration<IResponse> groups = element.getChildren();
                    while(groups.hasMoreElements()) {
                        IResponse elementGroup = groups.nextElement();
                        storeGroupedAttributes(elementGroup);
                    }
                }
                else {
                    storeGroupedAttributes(element);
                }
            }

            // Only update theme and displayname if we actually got values
            if(theme != null) {
                // A response without a theme keeps the previous theme. setDisplayName likewise
                // ignores a missing cn.
                this.applicationAttributes.put("scottatheme", theme);
            }

            setDisplayName(displayname);
        }

        String newSGDSessionID = getAttribute("serverattributes", "scottasessionid");
        if(oldSGDSessionID != null && !oldSGDSessionID.equals(newSGDSessionID)) {
            ssListener.remove(oldSGDSessionID);
        }
    }

    /**
     * Stores the parsed XML response within the Session Bean appropriately.
     * 
     * @param structure XML IResponse INSTANCE describing the response.
     */
    private void storeGroupedAttributes(IResponse structure) {
        if("applicationattributes".equals(structure.getElementName())) {
            storeAttributes(this.applicationAttributes, structure);
        }
        else if("clientattributes".equals(structure.getElementName())) {
            storeAttributes(this.clientAttributes, structure);
        }
        else if("connectionattributes".equals(structure.getElementName())) {
            storeAttributes(this.connectionAttributes, structure);
        }
        else if("serverattributes".equals(structure.getElementName())) {
            storeAttributes(this.serverAttributes, structure);
        }
    }

    private void storeViewAttributes(IResponse viewsStruct) {
        Enumeration<IResponse> viewsStructChildren = viewsStruct.getChildren();
        IResponse viewEntry;
        while(viewsStructChildren.hasMoreElements()) {
            viewEntry = viewsStructChildren.nextElement();
            if("view".equals(viewEntry.getElementName())) {
                String name = null;
                String[] value;
                Boolean tccConnState = null;
                Enumeration<?> viewEntryChildren = viewEntry.getAttributeNames();
                while(viewEntryChildren.hasMoreElements()) {
                    String child = (String)viewEntryChildren.nextElement();
                    value = viewEntry.getAttribute(child);
                    if(child.equals("viewid")) {
                        name = value[ 0]; // assume only one item in string array
                    }
                    else if(child.equals("tccconnection")) {
                        tccConnState = Boolean.valueOf(value[ 0]); // assume only one item in
                        // string array
                    }
                }
                // A view is recorded only when both viewid and tccconnection are present. Only the
                // first value of each is used.
                if(name != null && tccConnState != null) {
                    views.put(name, tccConnState);
                }
            }
        }
        // views accumulates across responses and is only cleared by initialise(), so this flag is
        // set by any stored view. It is never set back to false here.
        if(views.size() > 0) {
            tccAssociationAvail = true;
        }
    }

    /**
     * Retrieve the language and country codes from the given language string. The language code is taken from the
     * first two characters and converted to lowercase, the country code is taken from the fourth and fifth characters
     * and converted to uppercase.
     * 
     * @return array of 2 strings, first string is the lowercase language code, 2nd string is the uppercase country
     *         code, if no language string is given or no language code was extracted, then returns two null objects
     */
    private static String[] getLangAndCountry(String lang) {

        String[] result = new String[2];
        result[0] = null;
        result[1] = null;

        if(lang != null) {
            if(lang.length() >= 2) {
                // For "fr_CA" the result is "fr" and "CA". For "de" it is "de" and null. The
                // character at index 3 is not checked, and strings of length 3 or 4 give no
                // country.
                result[0] = lang.substring(0, 2).toLowerCase();
            }
            if(lang.length() >= 5) {
                result[1] = lang.substring(3, 5).toUpperCase();
            }
        }
        return result;
    }

    /**
     * Retrieve the ResourceBundle for this given language string. The ResourceBundle is loaded, inserted into a
     * <code>HashMap</code> under the given language string for future reference and returned. If no language code
     * can be extracted from the language string, null is stored and returned.
     * 
     * @return the ResourceBundle that contains translation strings.
     */
    private static ResourceBundle getBundle(String lang) {
        ResourceBundle resourceBundle = null;

        // The cache is static and shared across sessions, hence the lock. Entries are keyed by the
        // full language string as given, so "fr_CA" and "fr-CA" are cached separately.
        synchronized(sm_Bundles) {
            if(sm_Bundles.containsKey(lang)) {
                return sm_Bundles.get(lang);
            }
            String[] langAndCountry = getLangAndCountry(lang);
            // With fewer than two characters no bundle is loaded, and null is cached for that
            // string. ResourceBundle.getBundle throws MissingResourceException when no bundle
            // exists, and this is not caught here.
            if(langAndCountry[ 0] != null && langAndCountry[ 1] != null) {
                // attempt to load a locale-specific resource bundle
                resourceBundle = ResourceBundle.getBundle(RESOURCE_LOCATION, new Locale(langAndCountry[ 0], langAndCountry[ 1]));
            }
            else if(langAndCountry[ 0] != null) {
                // attempt to load a locale-specific resource bundle
                resourceBundle = ResourceBundle.getBundle(RESOURCE_LOCATION, new Locale(langAndCountry[ 0]));
            }
            sm_Bundles.put(lang, resourceBundle);
        }
        return resourceBundle;
    }

    /**
     * Retrieve the ResourceBundle key for given string value. The key value is extracted from special constructed keys.
     * A return value of null indicates that either the value was not found or that it was not for a specially
     * constructed key.
     * 
     * @return a String containing the special message key which can be given to client to get a localised message
     *         value.
     */
    private static String getSpecialKeyFromValue(String value, Object[] paramArray) {
        String result = null;

        // A key is only looked up when the caller passes room for two parameters. With a null or
        // shorter array the result is always null, and no digits are extracted.
        if(paramArray != null && paramArray.length >= 2) {
            int[] startPos = new int[2];
            int[] endPos = new int[2];

            /*
             * Check for a value to substitute. Note that none may have been given
             */
            startPos[ 0] = 0;
            // Skips to the first digit. For "Found 12 items in 3 folders" this stops at index 6.
            // If the value has no digits, startPos[0] ends equal to the length and the method
            // returns null.
            while(startPos[ 0] < value.length() && !Character.isDigit(value.charAt(startPos[ 0]))) {
                startPos[ 0]++;
            }
            if(startPos[ 0] < value.length()) {
                endPos[ 0] = startPos[ 0] + 1;
                while(endPos[ 0] < value.length() && Character.isDigit(value.charAt(endPos[ 0]))) {
                    endPos[ 0]++;
                }
                // A digit run is captured even when it ends the string. In "Found 12 items in 3
                // folders" both "12" and "3" are captured, and in "Found 12" "12" is captured.
                if(endPos[ 0] <= value.length()) {
                    paramArray[ 0] = value.substring(startPos[ 0], endPos[ 0]);
                }
                /*
                 * Check for an optional 2nd value
                 */
                startPos[ 1] = endPos[ 0] + 1;
                while(startPos[ 1] < value.length() && !Character.isDigit(value.charAt(startPos[ 1]))) {
                    startPos[ 1]++;
                }
                if(startPos[ 1] < value.length()) {
                    endPos[ 1] = startPos[ 1] + 1;
                    while(endPos[ 1] < value.length() && Character.isDigit(value.charAt(endPos[ 1]))) {
                        endPos[ 1]++;
                    }
                    if(endPos[ 1] <= value.length()) {
                        paramArray[ 1] = value.substring(startPos[ 1], endPos[ 1]);
                    }
                }
            }

            /*
             * Find the key for the given value
             */
            if(startPos[ 0] > 0 && startPos[ 0] < value.length()) {
                // The lookup uses the text before the first digit, which is the prefix stored for
                // I1_Supp/I2_Supp keys in the static block. A value that starts with a digit has
                // startPos[0] == 0 and never matches.
                String prefix = value.substring(0, startPos[ 0]);
                result = sm_ValueMap.get(prefix);
            }
        }
        return result;
    }

    private String getLocalizedString(String englishString, String lang) {
        String result, key;
        ResourceBundle bundle;
        Object[] paramValues = null;

        /*
         * Do we have a key for this value that we can retrieve from the resource bundle?
         */
        key = sm_ValueMap.get(englishString);
        // An exact match on the whole English string takes priority. Parameter extraction, and
        // later substitution, only happens when there is no exact match.
        if(key == null) {
            paramValues = new Object[2]; // allow for up to two values to
            // substitute into the string
            key = SessionBean.getSpecialKeyFromValue(englishString, paramValues);
            if(key == null) {
                return englishString;
            }
        }

        /*
         * retrieve the locale-specific resource bundle
         */
        bundle = SessionBean.getBundle(lang);
        if(bundle != null) {
            /*
             * retrieve the key string from the properties file
             */
            result = bundle.getString(key);
            if(result == null) {
                return englishString;
            }

            /*
             * convert iso-8859 string literal to utf-8
             */
            try {
                // The bundle text is turned back into its ISO-8859-1 bytes and those bytes are
                // decoded as UTF-8. Translations therefore come out right only if the properties
                // file holds UTF-8 bytes. If either charset is missing, the text is used as read.
                result = new String(result.getBytes("ISO-8859-1"), "UTF-8");
            }
            catch (UnsupportedEncodingException uex) {
                System.out.println("UnsupportedEncodingException: " + uex);
            }

            /*
             * Modify the translated string to include any value substitutions we might have
             */
            if(paramValues != null) {
                // Substitution only happens for values matched through the digit-prefix path. For
                // exact matches, paramValues is null.
                MessageFormat mf = new MessageFormat(result);
                // FIXME should use mf.setLocale(locale) !
                Format[] formats = mf.getFormatsByArgumentIndex();
                // Arguments that the pattern formats as numbers are converted from the captured
                // digit strings to Integer. Such a placeholder needs a captured value of digits
                // only.
                for(int j = 0; j < formats.length; j++) {
                    if(formats[j] != null) {
                        if(formats[j] instanceof NumberFormat) {
                            paramValues[j] = Integer.valueOf(paramValues[j].toString());
                        }
                    }
                }
                // When only one digit run was captured, only the first argument is passed to the
                // format.
                if(paramValues[ 1] != null) {
                    result = MessageFormat.format(result, paramValues);
                }
                else {
                    result = MessageFormat.format(result, paramValues[0]);
                }
            }
        }
        else {
            result = englishString;
        }
        return result;
    }

    /**
     * Converts an English string value to a value in the specified language. If there is no translation available, the
     * English value is returned.
     * 
     * @param englishString the String to translate.
     * @param lang the language to translate into.
     * @return the translated string.
     */
    public String translateString(String englishString, String lang) {
        String result = englishString;

        // A null language, or any language starting with "en", returns the input unchanged without
        // consulting a bundle.
        if(lang != null && !lang.startsWith(DEFAULT_LANG)) {
            result = getLocalizedString(englishString, lang);
        }
        return result;
    }

    /**
     * Called on every authentication failure before the exception is rethrown. It decides which
     * login state survives for a follow-up authenticateMoreInfo call.
     */
    private void handleAuthenticationFault(String username, String password, String domain, String language,
            RemoteException rex) {

        // clear temproary login info saved during
        // any previous failed authentication
        loginLanguage = null;
        loginDomain = null;
        loginPassword = null;
        loginUser = null;
        loginItems = null;
        loginPrompts = null;

        // now parse the element to find out what type of fault and extract all details
        String faultCode = "";
        Vector faultStrings = null;
        if(rex instanceof TTAException) {
            // if this was a "Client.*" fault then we extract the attribute elements of the fault
            TTAException ttaex = (TTAException)rex;
            faultCode = ttaex.getFaultCode();
            faultStrings = ttaex.getFaultDetails();
        }
        else if(rex instanceof AxisFault) {
            // This was not thrown by the SGD server. It has happened at a lower
            // comms level.
            AxisFault axex = (AxisFault)rex;
            // first get the code
            faultCode = axex.getFaultCode().getLocalPart();
            // now get all the text description elements
            faultStrings = new Vector<String>();
            Element[] faultDetails = axex.getFaultDetails();
            if(faultDetails.length > 0) {
                NodeList children = faultDetails[0].getChildNodes();
                for(int i = 0; i < children.getLength(); i++) {
                    String sValue = children.item(i).getNodeValue();
                    if(sValue != null) {
                        faultStrings.addElement(sValue);
                    }
                }
            }
        }

        // pendingItems is left alone for every other code. Items from earlier attempts are
        // therefore resent on the next authenticateExt or authenticateMoreInfo.
        if("Client.LoginFailed".equals(faultCode)) {
            // we take this to mean that authentication has failed and make sure we
            // don't store persistent login data
            pendingItems = null;
        }
        else if("Client.AmbiguousLogin".equals(faultCode) || "Client.PasswordAged".equals(faultCode)) {
            // remember all login parameters including ambiguous
            // and stated login items so they can be re-used
            loginUser = username;
            // The credentials are kept so that authenticateMoreInfo can repeat the login without
            // the caller resupplying them.
            loginPassword = password;
            loginDomain = domain;
            loginLanguage = language;

            String detailXml = "";
            try {
                // Only the first fault detail string is parsed as XML. An empty vector leaves
                // detailXml as "", and no items or prompts are built.
                detailXml = (String)faultStrings.firstElement();
            }
            catch (ArrayIndexOutOfBoundsException | NoSuchElementException aex) {
                // ignore, it just means we won't be able to handle the AmbiguousLogin
            }

            IResponse additional = null;
            IResponse logincontext = null;

            IResponse rsp = new ResponseParser().parse(detailXml);
            if(rsp != null) {
                Enumeration<IResponse> children = rsp.getChildren();
                while(children.hasMoreElements()) {
                    IResponse element = children.nextElement();
                    if("additionalcreds".equals(element.getElementName())) {
                        additional = element;
                    }
                    else if("logincontext".equals(element.getElementName())) {
                        logincontext = element;
                    }
                }
            }

            // if there are message context items from a previous partial authentication then
            // we add them to loginItems
            if(logincontext != null) {
                Enumeration<?> attribNames = logincontext.getAttributeNames();

                ArrayList<Item> itemList = new ArrayList<Item>();
                while(attribNames.hasMoreElements()) {
                    String attribName = (String)attribNames.nextElement();
                    if(attribName != null) {
                        Item currentItem = new Item();
                        currentItem.setKey(attribName);
                        // Each login context attribute becomes an item with its first value. These
                        // items are sent back as previousItems by authenticateMoreInfo.
                        currentItem.setValue((logincontext.getAttribute(attribName))[ 0]);
                        itemList.add(currentItem);
                    }
                }
                if(itemList.size() > 0) {
                    loginItems = new Item[itemList.size()];
                    itemList.toArray(loginItems);
                }
            }

            // if there are message prompts then we add them to DataRequests
            if(additional != null) {
                PreOrderEnumeration poe = new PreOrderEnumeration(additional);
                poe.nextElement(); // throw away the 'additional' etree element

                ArrayList<DataRequest> reqList = new ArrayList<DataRequest>();
                // Every element below the additionalcreds element, in pre-order, becomes one
                // DataRequest named by its attrname.
                while(poe.hasMoreElements()) {
                    IResponse element = (IResponse)poe.nextElement();
                    DataRequest currentReq = new DataRequest(
                            (element.getAttribute("attrname"))[ 0]);
                    String prompt = (element.getAttribute("prompt"))[
                            0];
                    // loginLanguage here is the language passed to this method. For
                    // authenticateMoreInfo that is its own argument, which may be null.
                    if(loginLanguage != null && !loginLanguage.startsWith(DEFAULT_LANG)) {
                        prompt = getLocalizedString(prompt, loginLanguage);
                    }
                    currentReq.setFeature("prompt", prompt);
                    if(logincontext != null) {
                        // The login context entry named after the same attrname carries extra
                        // features for that request.
                        String reqFlags = (logincontext
                                .getAttribute((element.getAttribute("attrname"))[
                                        0]))[ 0];
                        if(reqFlags != null) {
                            // A string such as "prompt=Enter code;min=4" yields the features
                            // prompt and min. A trailing name without a value is dropped. A prompt
                            // given here replaces the one set from the element.
                            StringTokenizer st = new StringTokenizer(reqFlags, "=;");
                            while(st.hasMoreTokens()) {
                                String name = st.nextToken();
                                if(st.hasMoreTokens()) {
                                    String value = st.nextToken();
                                    if(name.equals("prompt") && loginLanguage != null
                                            && !loginLanguage.startsWith(DEFAULT_LANG)) {
                                        value = getLocalizedString(value, loginLanguage);
                                    }
                                    currentReq.setFeature(name, value);
                                }
                            }
                        }
                    }
                    reqList.add(currentReq);
                }
                if(reqList.size() > 0) {
                    loginPrompts = new DataRequest[ reqList.size()];
                    reqList.toArray(loginPrompts);
                }
            }
        }
    }

    /*
     * Helps recover state, for example after the SGD server was restarted. This method will quietly swallow any
     * exceptions.
     */
    public void refreshSessionState() {
        // Any failure clears only the cookie and the authenticated flag. Cached attributes and
        // local values remain.
        try {
            String[] prop = { "connectionattributes"};
            /*
             * This is specified as having the side-effect of re-establishing the sessions listener - real authentication
             * is handled inside SGD services.
             */
            lookupSession(prop);
            /*
             * Call this now to ensure the session's event listener's cache is flushed and regenerated.
             */
            getEventsView().listEventListeners();
        }
        catch (Exception ex) {
            // if this fails then nothing we can do to recover, so clean up
            // session state indicating that the user will need to authenticate again
            sessionCookie = null;
            authenticated = false;
        }
    }

    /**
     * Let the user check whether the session bean thinks an associateTCC() call is going to succeed.
     */
    public boolean isTccAssociationAvailable() {
        return tccAssociationAvail;
    }

    public void rebuildState() {
        try {
            String[] prop = { "connectionattributes", "applicationattributes", "clientattributes", "serverattributes"};
            /*
             * This is specified as having the side-effect of re-establishing the sessions listener & pre-populating the
             * local cache
             */
            lookupSession(prop);
            // Only a successful lookup sets the flag. A failure leaves it unchanged.
            authenticated = true;
        }
        catch (RemoteException rex) {
            // If the session is not authenticated, the we will come
            // here with an AxisFault - so do nothing
        }
    }

    /**
     * This method is provided to allow SessionBeans to be reconstructed with any administrator set value intact.
     */
    public void setIsAdministrator(boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
    }

    /**
     * Allows the name in the displayname field to be changed.
     */
    public void setDisplayName(String newName) {
        if(newName != null) {
            applicationAttributes.put("cn", newName);
        }
    }

    /**
     * Returns the localValues HashMap.
     * 
     * @return the localValues HashMap itself
     */
    public HashMap<String, Object> getValues() {
        // This is the live map, not a copy. Changes through it affect the bean directly.
        return this.localValues;
    }

    /**
     * Sets the localValues HashMap from the given HashMap. Ignores any attempt to insert null.
     */
    public void setValues(HashMap<String, Object> newLocalValues) {
        if(newLocalValues != null) {
            // The given map is kept as is, without copying. Null is ignored so that the field is
            // never null.
            this.localValues = newLocalValues;
        }
    }

    /**
     * Method to return the dynamic application server details cache.
     * 
     * @return the dynamicAppServerDetailsCache
     */
    public Map<String, Map<String, List<DynamicApplicationServerDetails>>> getDynamicApplicationServerDetailsCache() {
        return this.dynamicAppServerDetailsCache;
    }

    /**
     * Method to set the server application details cache. If a valid cache is given, then this is saved for later
     * retrieval.
     * 
     * @param dynamicAppServerDetailsCache the dynamicAppServerDetailsCache to set
     */
    public void setDynamicApplicationServerDetailsCache(
            Map<String, Map<String, List<DynamicApplicationServerDetails>>> dynamicAppServerDetailsCache) {
        if(dynamicAppServerDetailsCache != null) {
            this.dynamicAppServerDetailsCache = dynamicAppServerDetailsCache;
        }
    }

    /**
     * Method to return the application -> domain cache.
     * 
     * @return the appDomainCache
     */
    public Map<String, String> getAppDomainCache() {
        return this.appDomainCache;
    }

    /**
     * Method to set application -> domain cache. If a valid cache is given, then this is saved for later retrieval.
     * 
     * @param appDomainCache the appDomainCache to set
     */
    public void setAppDomainCache(Map<String, String> appDomainCache) {
        if(appDomainCache != null) {
            this.appDomainCache = appDomainCache;
        }
    }

    /**
     * Method to return the dynamic applications passcache overrides HashMap.
     * 
     * @return the dynamicAppPasscacheOverrides
     */
    public HashMap<String, String> getDynamicAppPasscacheOverrides() {
        return this.dynamicAppPasscacheOverrides;
    }

    /**
     * Method to set to the dynamic applications passcache overrides HashMap. If a valid HashMap is given, then this is
     * saved for later retrieval.
     * 
     * @param passcacheOverrides the dynamicAppPasscacheOverrides to set
     */
    public void setDynamicAppPasscacheOverrides(HashMap<String, String> passcacheOverrides) {

        if(passcacheOverrides != null) {
            this.dynamicAppPasscacheOverrides = passcacheOverrides;
        }
    }

    /**
     * Returns the current username, as returned by the server (authentication must have been performed for this method
     * to return a meaningful result).
     * 
     * @return the current username returned by the server or null
     */
    private String getUsername() {
        // Falls back to one server lookup. Returns null if that fails or the attribute is still
        // absent.
        String result = getAttribute("serverattributes", "scottasessionowner");
        if(result == null) {
            // essential attributes not present - try and get from server
            try {
                lookupSession(ESSENTIAL_ATTRS);
                result = getAttribute("serverattributes", "scottasessionowner");
            }
            catch (RemoteException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns the current session ID, as returned by the server (authentication must have been performed for this
     * method to return a meaningful result).
     * 
     * @return the current session ID returned by the server or null
     */
    private String getSessionId() {
        String result = getAttribute("serverattributes", "scottasessionid");
        if(result == null) {
            // essential attributes not present - try and get from server
            try {
                lookupSession(ESSENTIAL_ATTRS);
                result = getAttribute("serverattributes", "scottasessionid");
            }
            catch (RemoteException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Stores the local values, display name and theme as session attributes on the server.
     * 
     * @throws RemoteException
     */
    protected void persistData() throws RemoteException {
        Map<String, Object> values = getValues(); // persisted local values
        // Two extra slots hold the display name and theme after all local values.
        Item[] items = new Item[values.size() + 2];
        int i = 0;
        for(Map.Entry<String, Object> entry : values.entrySet()) {
            // A local value "foo" is sent as the attribute "pd::foo". loadPersistedData strips the
            // prefix again.
            String name = PERSIST_PREFIX + entry.getKey();
            items[i++] = new Item(name, entry.getValue());
        }
        // getDisplayName may make a server call here.
        items[i++] = new Item("cn", getDisplayName());
        items[i++] = new Item("scottatheme", getTheme()); 
        // Sent with mode "replaceattributes".
        modifySession(items, "replaceattributes");
    }

    /**
     * Restores the local values persisted as session attributes on the server.
     * 
     * @throws RemoteException
     */
    private void loadPersistedData() throws RemoteException {
        // ESSENTIAL_ATTRS includes applicationattributes, which is where the prefixed values come
        // back.
        String response = lookupSession(ESSENTIAL_ATTRS);
        if(response == null || response.length() == 0) {
            return;
        }
        handleResponse(response);
        Iterator<Map.Entry<String, Object>> iterator = this.applicationAttributes.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String name = entry.getKey();
            // Prefixed entries move from applicationAttributes into localValues. Once any is
            // found, getValue and removeValue also try lowercase keys.
            if(name.startsWith(PERSIST_PREFIX)) {
                addValue(name.substring(PERSIST_PREFIX.length()), entry.getValue());
                iterator.remove(); // custom persisted values are not stored locally as application attributes
                persistedLocalValues = true;
            }
        }
    }
}
