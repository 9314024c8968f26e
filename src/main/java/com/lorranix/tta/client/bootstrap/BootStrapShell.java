/*
 * Runs as an applet whose init reads tag parameters into fields and the shared SettingsStore, then
 * starts a worker thread. That thread follows one of three paths: the login loop when DoLogin is
 * set, a logout and redirect when DoLogout is set, or otherwise a login with the LorranixUsername
 * and LorranixPassword parameters followed by an optional keep-alive loop. Each path opens a
 * Transport through connect, reads its integer state, and points the browser at login, webtop,
 * logout or message pages built by UrlBuilder. The worker sleeps in waitForEvent on a static lock.
 * Session callbacks, start and stopLoop notify that lock, and stopLoop or certain connection
 * states clear running so the loops end. Public final methods expose login, logout, a string value
 * table, session details and cookie strings.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.SettingsStore;
import com.lorranix.tta.client.platform.TextUtil;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * Applet that connects to the server and, depending on its parameters,
 * runs the login loop, logs out, or logs in with supplied credentials,
 * then points the browser at the matching pages.
 */
public class BootStrapShell
  extends LoginApplet 
  implements Runnable, SessionListener, MouseListener, Observer {
 
    // default poll interval, 5 minutes
    private static final int DEFAULT_TIMEOUT_MS = 300000;
    
    /**
     * Browser frame name for the login, webtop and success or failure pages; init sets it to
     * WebTopFrame when the TargetFrame parameter is absent.
     */
    String targetFrame;
    /**
     * Set in init from DoLogin and DoLogout; run uses them to choose between the login loop, the
     * logout redirect and the parameter login.
     */
    private boolean doLogin = false;
    private boolean doLogout = false;
    /**
     * Worker started at the end of init to execute run(); mouseReleased reports whether it exists
     * and is alive.
     */
    private Thread thread;
    
    /**
     * Keep track of the number of BootStrapShell instances so 
     * as to notice when multiple instances share a codebase.
     */

    private static int instancesCreated = 0;
    
    /**
     * Cleared by stopLoop, by terminal connection states and by showLoginPage's redirect. Both
     * worker loops exit once it is false.
     */
    private boolean running = true;
    /**
     * Read from AnonLogin; it is stored in SettingsStore for buildInitialUrl and passed to
     * UrlBuilder.loginUrl.
     */
    private boolean anonLogin = false;
    /**
     * One-slot argument array shared by connect and showReconnectError for message formatting;
     * each of them overwrites slot 0 before use.
     */
    private Object[] args;
    /**
     * Last session error text, set by onSessionError. It starts as a single space so that a
     * message exists before any error is reported. connect also uses it as the text of its
     * IOException.
     */
    private String errorMessage = " ";
    /**
     * Set by onConnectionError and cleared by onSessionClose; while it is set, showReconnectError
     * passes the refused title to showMessagePage.
     */
    private boolean connectionLost = false;
    /**
     * Read from ScriptListener. In loginFromParameters it makes a connect failure show the
     * reconnect page, and it sends the logged-in case and the failed-login case into runLoginLoop
     * instead of a redirect.
     */
    private boolean scriptListener = false;
    /**
     * Applet tag parameter names read in init; InitialPage and AnonLogin are also the
     * SettingsStore keys that buildInitialUrl reads back.
     */
    private static final String PARAM_TARGET_FRAME = "TargetFrame";
    private static final String PARAM_DO_LOGIN = "DoLogin";
    private static final String PARAM_DO_LOGOUT = "DoLogout";
    private static final String PARAM_ANON_LOGIN = "AnonLogin";
    private static final String PARAM_INITIAL_PAGE = "InitialPage";
    private static final String PARAM_LOGIN_THEME = "LoginTheme";
    private static final String PARAM_LOCALE = "Locale";
    private static final String PARAM_SCRIPT_LISTENER = "ScriptListener";
    
    /**
     * Optional targets after a parameter login. A null value falls back to the webtop, the login
     * page or the loop, an empty string shows nothing, and any other value is parsed as an
     * absolute URL.
     */
    private static final String PARAM_URL_LOGIN_FAILURE = "URLLoginFailure";
    private static final String PARAM_URL_LOGIN_SUCCESS = "URLLoginSuccess";
    private String s_URLLoginFailure;
    private String s_URLLoginSuccess;
    
    /**
     * Added to the negotiation settings by showLoginPage, but only when non-empty.
     */
    private String theme;
    private String locale;
    
    /**
     * LaunchSettings cached lazily by getNegotiation from the connection and cleared by destroy.
     */
    private LaunchSettings negotiation;
    /**
     * Transport opened by connect; the loops and page builders read its state, and destroy removes
     * the listener and drops it.
     */
    private Transport connection;
    
    /**
     * A single empty request reused for every keep-alive send.
     */
    private com.lorranix.tta.client.protocol.EmptyRequest keepAliveMessage;
    /**
     * Table behind addValue, getValue and removeValue; a null key or value is never stored.
     */
    private Hashtable values;

    /**
     * Wait timeout in milliseconds for waitForEvent. init sets it to keepAliveMillis when that is
     * positive, otherwise five minutes. It is zero, and the wait unbounded, only before init runs.
     */
    private int pollInterval;
    /**
     * Replaced with a new SettingsStore by every constructor call, so the static field holds the
     * one made by the latest instance.
     */
    private static SettingsStore settings = null;
    
    /**
     * The SessionListener registered with the connection. It is an ObservableForwarder when
     * connect can load one, otherwise this applet, and destroy and run remove this same object.
     */
    private SessionListener listener;
    
    /**
     * Static monitor shared by all instances, so wakeUp or stopLoop on one instance also wakes the
     * workers of the others. Those workers re-check running and carry on.
     */
    private static Object lock = new Object();
    /**
     * Default no-argument constructor for instantiating an BootStrapShell.
     * @see init
     */
    public BootStrapShell() {
    	// Counted in the constructor so that mouseReleased can report how many instances this
    	// class has created.
    	BootStrapShell.instancesCreated++;
    	
        args = new Object[1];
        keepAliveMessage = new com.lorranix.tta.client.protocol.EmptyRequest();
        values = new Hashtable();
        settings = new SettingsStore();
        // Registers for mouse events so that a mouse release prints diagnostics to standard error.
        addMouseListener(this);
        // Defaults the listener to this applet until connect swaps in a forwarder.
        listener = this;
    } // BootStrapShell ()

    /**
     * Initialize the BootStrapShell with parameters from its Applet tag.
     */
    public void init() {
        super.init(); 
        Messages.logKey("I0_BootStrapStart");
        String value;

        s_URLLoginFailure = getParameter(PARAM_URL_LOGIN_FAILURE);
        s_URLLoginSuccess = getParameter(PARAM_URL_LOGIN_SUCCESS);
               
        // A DoLogin parameter turns doLogout off.
        value = getParameter(PARAM_DO_LOGIN);
        if (value != null) {
            doLogin = AwtHelper.parseBooleanParam(PARAM_DO_LOGIN, value, false);
            doLogout = false;
        }
        // Any DoLogout parameter clears doLogin, even a false one. For example, DoLogin=true with
        // DoLogout=false leaves both false, so run takes the parameter-login path.
        value = getParameter(PARAM_DO_LOGOUT);
        if(value != null) {
            doLogout = AwtHelper.parseBooleanParam(PARAM_DO_LOGOUT, value, false);
            doLogin = false;
        }
        
        targetFrame = getParameter(PARAM_TARGET_FRAME);
        if (targetFrame == null) {
            targetFrame = new String("WebTopFrame");
        }
        
        value = getParameter(PARAM_ANON_LOGIN);
        // An empty AnonLogin value is ignored, which leaves anonymous login off.
        if (value  != null && value.length() > 0) {
            anonLogin = AwtHelper.parseBooleanParam(PARAM_ANON_LOGIN, value, false);
        }
        // A logout run leaves the stored InitialPage and AnonLogin untouched, so buildInitialUrl
        // uses the values stored before.
        if (!doLogout) {
            SettingsStore.setValue(PARAM_INITIAL_PAGE,
                                   (Object) getParameter(PARAM_INITIAL_PAGE));
            SettingsStore.setBoolean(PARAM_ANON_LOGIN, anonLogin);
        }

        theme = TextUtil.getAppletParameter(this, PARAM_LOGIN_THEME);
        locale = TextUtil.getAppletParameter(this, PARAM_LOCALE);
        
        value = getParameter(PARAM_SCRIPT_LISTENER);
        if (value != null) {
            scriptListener = AwtHelper.parseBooleanParam(PARAM_SCRIPT_LISTENER, value, false);
        }
        if (keepAliveMillis > 0) {
            pollInterval = keepAliveMillis;
        } else {
            pollInterval = DEFAULT_TIMEOUT_MS;
        }
        
        // The worker starts before start() is called. While the applet is inactive the loops wait
        // in waitForEvent, and start's wakeUp releases them.
        thread = new Thread(this, new String("BootStrapShell_" + instanceNumber));
        thread.start();
    } // init ()
    
    public void start() {
    	super.start();
        // Wakes a worker that is waiting because the applet was inactive.
        wakeUp();
    } // start ()
    
    /**
     * Stops the worker loop and releases the connection.
     */
    public void destroy() {
        // Clears running and notifies the lock, so the worker loops exit at their next check of
        // running.
        stopLoop();
        if (connection != null) {
            connection.removeListener(listener);
        }
        negotiation = null;
        connection = null;
        super.destroy();
    } // destroy ()
            
    /**
     * Connects without protocol negotiation and decides whether to redirect to the initial page.
     * In states 2 and 7, checkConnection must first return 0; any other state redirects directly.
     * An exception goes to the message page, and the finally block always clears running.
     */
    private void logoutAndRedirect() {
    	try {
            int                err = 0;
            boolean    redirectOk = true;
            
            connect(false);
            
            // When connect leaves no connection, nothing is shown.
            if (connection != null) {
                int state = connection.getState();
                URL url = buildInitialUrl();
                redirectOk = (state != 2) &&
                    (state != 7);
                
                if (!redirectOk) {        
                    // For example, state 2 with checkConnection returning 0 still redirects, while
                    // a non-zero result shows the bad-logout page.
                    err = connection.checkConnection();
                    redirectOk = (err == 0);
                }
                showLogoutResult(redirectOk, url);
            }
        } catch (Exception ex) {
            showMessagePage(ex.getMessage(), null);
        } finally {
        	stopLoop();
        }
    }
    
    private URL buildInitialUrl() {
        URL url = null;
        try {
            String initialPage = SettingsStore.getString(PARAM_INITIAL_PAGE);
            if(initialPage == null) {
            	initialPage = "index.html";
            }
            if (SettingsStore.getBoolean(PARAM_ANON_LOGIN)) {
                url = new URL(getCodeBase(), "../" + initialPage); 
            } else {
                url = UrlBuilder.shutdownUrlForSession(getNegotiation(), getCodeBase(), initialPage, connection);
            }
        } catch (MalformedURLException ex) {
            url = null;
        }
        return url;
    }
    
    /**
     * Rebuilds the URL when the caller had none, as when runLoginLoop reaches state 4 before ever
     * seeing state 2 or 7. A null URL or a failed check shows the bad-logout page.
     */
    private void showLogoutResult(boolean redirectOk, URL url) {
        if (url == null ) {
            url = buildInitialUrl();
        }
        if (redirectOk && url != null) {
            getAppletContext().showDocument(url);
        } else {
            showMessagePage(Messages.getMessage("E0_BadLogout"), null);
        }
    }
    
    /**
     * Formats E1_Reconnect with the last session error text.
     */
    private void showReconnectError() {
        args[0] = errorMessage;
        
        String title = null;
        if (connectionLost) {
            title = Messages.getMessage("E0_RefusedTitle");
        }
        
        // The title is passed as showMessagePage's target. When the connection was lost, the error
        // page therefore opens in the window or frame named by that text; otherwise it replaces
        // the current document.
        showMessagePage(Messages.getMessage("E1_Reconnect", args), title);
    }
    
    /**
     * Logs the message and shows it in the status bar, then navigates to an error page built from
     * it. A malformed URL is only reported to the status bar and the log.
     */
    private void showMessagePage(String errorMsg, String target) {
        Messages.logLine(errorMsg);
        if (isActive()) {
            showStatus(errorMsg);
        }
        try {
            URL url = UrlBuilder.errorUrl(getNegotiation(), getCodeBase(), errorMsg);
            if (target == null || target.length() == 0) {
                getAppletContext().showDocument(url);
            } else {
                getAppletContext().showDocument(url, target);
            }
        } catch (MalformedURLException ex) {
            if (isActive()) {
                showStatus(ex.getMessage());
            }
            Messages.logLine(ex.getMessage());
        }
    }
            
    /**
     * Returns the cached negotiation, or else fetches and caches it from the connection. With no
     * connection it returns a new LaunchSettings each time and caches nothing, so changes made to
     * that object are not kept.
     */
    private LaunchSettings getNegotiation() {
        if (negotiation != null) {
            return negotiation;
        }
        if (connection != null) {
            negotiation = connection.getSessionInfo();
            return negotiation;
        }
        return new LaunchSettings();
    }
    
    /**
     * Connects with negotiation, then reads the connection state on each wake-up. States 0 and 1
     * show the login page on entry when ready. State 2 shows the webtop on entry and sends
     * keep-alives afterwards, and state 7 records the initial URL and sends keep-alives. State 4
     * redirects to the logout result; states 3 and 6 end the loop, 6 through the reconnect page.
     */
    private void runLoginLoop()  throws IOException {
        URL url = null;
        // lastState starts at 3 so that the first 0, 1 or 2 read counts as a change and shows a
        // page.
        int idleLoops = 0, lastState = 3, state;

        
        try {
            connect(true);    
            
        } catch (IOException ex) {
            /* Failed to create connection.  Break out of loop & display error page. */
            showReconnectError();
            return;
        }
        
        while (running) {
            // While inactive, it waits one extra cycle before reading the state.
            if (!isActive()) {
                waitForEvent();
            }
            if (running && (connection != null)) {
                /* React to changes of the connection state. */
                state = connection.getState();
                switch (state) {
                case 0:
                case 1:
                    if (lastState != state) {
                        if(connection.isReady()) {
                            showLoginPage();
                        }
                    }
                    // idleLoops counts polls in states 0 and 1 and is not reset between them. From
                    // the seventh such poll on (idleLoops 6), every poll sends a DefaultRequest
                    // until state 2 resets the count.
                    if (idleLoops >= 6) {
                        /*
                         * After six idle polls, prod the server with a request.
                         */
                        connection.sendCommand(new com.lorranix.tta.client.protocol.DefaultRequest());
                    }
                    idleLoops++;
                    break;

                case 2:
                    idleLoops = 0;
                    if (lastState != state) {
                        // Keeps the initial URL so that a later state 4 can redirect with it.
                        url = buildInitialUrl();
                        showWebtop();
                    } else {
                        // Keep-alives go out only on repeated polls in state 2, not on the poll
                        // that first shows the webtop.
                        if (keepAliveMillis > 0) {
                            connection.sendCommand(keepAliveMessage);
                        }
                    }
                    break;

                case 3:
                    running = false;
                    break;
                    
                case 4:
                    running = false;
                    // running is cleared first, so this pass is the loop's last.
                    showLogoutResult(true, url);
                    break;
                    
                case 6:
                    if (running) {
                        showReconnectError();
                    }
                    running = false;
                    break;

                case 7:
                    url =  buildInitialUrl();
                    if (keepAliveMillis > 0) {
                        connection.sendCommand(keepAliveMessage);
                    }
                    break;
                    
                default:
                    break;
                }
                // Updated only when a connection exists, so changes are measured between polls
                // that saw one.
                lastState = state;
            }
            // Each pass ends with a wait of up to pollInterval; a callback or stopLoop cuts it
            // short.
            waitForEvent();
        }
    }
    
    /**
     * Opens the webtop page in targetFrame; a malformed URL is only reported.
     */
    private void showWebtop() {
        try {
            URL url = UrlBuilder.webtopUrl(getNegotiation(), getCodeBase(), 0);
                getAppletContext().showDocument(url, targetFrame);
        } catch (MalformedURLException ex) {
            if (isActive()) {
                showStatus(ex.getMessage());
            }
            Messages.logLine(ex.getMessage());
        }
    }

    /**
     * UrlBuilder.loginUrl sets redirect[0]. When it is true, the connection is aborted and the
     * loop stopped before the page replaces the whole window through _top; otherwise the page
     * loads in targetFrame. A null URL shows nothing.
     */
    private void showLoginPage() {
        URL url;
        
        try {
            /* 
             * Build the login page URL from the negotiation data, adding the
             * theme and locale when they were given.
             */
            boolean[] redirect = new boolean[1]; 
            // When a connection exists, theme and locale go into the cached negotiation, so they
            // stay in it for later URLs built from it.
            LaunchSettings launch = getNegotiation();
            if (theme != null && theme.length() > 0) {
                launch.put("theme", theme);
            }
            if (locale != null && locale.length() > 0) {
                launch.put("locale", locale);
            }
            url = UrlBuilder.loginUrl(launch, getCodeBase(), targetFrame, anonLogin, redirect);
            if (url == null) {
                return;
            }
            if (redirect[0]) {
                connection.abort();
                stopLoop();
                getAppletContext().showDocument(url, "_top");
            }
            else {
                getAppletContext().showDocument(url, targetFrame);
            }
        } catch(IOException ex) {
            // Both catch blocks send the exception text to the message page.
            showMessagePage(ex.getMessage(), null); 
        } catch(Exception ex) {
            showMessagePage(ex.getMessage(), null);
        } 
    }
    
    /**
     * Without a LorranixUsername parameter no login is attempted, and only the keep-alive loop
     * may run. An already logged-in connection (state 2) skips the password login.
     */
    private void loginFromParameters()  throws IOException {
        /*
         * Version with supplied username and password.
         */
        int err;
        String loginUser;
        String loginPass;
        
        try {
            /* 
             * Connect.
             */
            connect(true);
        } catch (IOException ex) {
            if (scriptListener == true) {
                showReconnectError();
            } else {
                Messages.logLine(ex.getMessage());
            }
            return;  /* Failed to create connection.  Oh Dear.  */
        }
        if ((loginUser = getParameter("LorranixUsername")) != null) {
            // An empty URLLoginFailure leaves the login GUI mask unchanged; null or any other
            // value sets it to 0 before the login attempt.
            if ((s_URLLoginFailure != null) && (s_URLLoginFailure.equals(""))) {
                ;
            }
            else {
                setLoginGUIMask(0);
            }
            if (connection.getState() == 2) {
                err = 0;
            }
            else {
                loginPass = getParameter("LorranixPassword");
                // The result of loginSession is used as is, and 0 is treated as success.
                err = login(loginUser, loginPass);
            }
            if (err == 0) {
                // A null success URL shows the webtop or keeps looping, an empty one shows
                // nothing, and a malformed one is only logged.
                if (s_URLLoginSuccess == null) {
                    /* With the script listener, keep looping. */
                    if (scriptListener == true
                     && connection.getState() == 2) {
                        // runLoginLoop connects again with negotiation. runKeepAliveLoop still
                        // runs afterwards, but its loop body never runs if running has been
                        // cleared.
                        runLoginLoop();
                    }
                    else {
                        showWebtop();
                    }
                }
                else if (!s_URLLoginSuccess.equals("")){
                    try {
                        // Parsed as an absolute URL and not resolved against the codebase; the
                        // failure URL below is handled the same way.
                        URL URLLoginSuccess = new URL(s_URLLoginSuccess);
                        getAppletContext().showDocument(URLLoginSuccess, targetFrame);
                    } catch (MalformedURLException ex) {
                        Messages.logLine(ex.getMessage());
                    }
                }
            } else {
                if (s_URLLoginFailure == null) {
                    // If login fails, keep looping with the script listener or show the login page.
                    if (scriptListener == true
                     && connection.getState() == 1) {
                        runLoginLoop();
                    }
                    else {
                        showLoginPage();
                    }
                }
                else if (!s_URLLoginFailure.equals("")) {
                    try {
                        URL URLLoginFailure = new URL(s_URLLoginFailure);
                        getAppletContext().showDocument(URLLoginFailure, targetFrame);
                    } catch (MalformedURLException ex) {
                        Messages.logLine(ex.getMessage());
                    }
                }
            }
        }
        // Reached after every outcome except a connect failure, including when no username was
        // given.
        runKeepAliveLoop();
    }
    
    /**
     * Reads AsadKeepAlive, default 0, into the inherited keepAliveMillis. When it is positive,
     * each wake-up in state 2 or 7 sends keepAliveMessage until state 3, 4 or 6 or stopLoop ends
     * the loop. Waits still use the pollInterval chosen in init, not this new value.
     */
    private void runKeepAliveLoop()  throws IOException {
        keepAliveMillis = AwtHelper.parseIntParam("AsadKeepAlive",
                                                  getParameter("AsadKeepAlive"), 0);
        if (keepAliveMillis <= 0) {
            return;  /* Don't run a nagger loop. */
        }
        
        while (running) {
            if (!isActive()) {
                waitForEvent();
            }
            if (running && connection != null) {
                switch (connection.getState()) {
                case 2:
                case 7:
                    /* We'll send an Empty request as a keep-alive. */
                    connection.sendCommand(keepAliveMessage);
                    break;

                case 3:
                case 4:
                case 6:
                    running = false;
                    break;

                default:
                    break;
                }
            }
            waitForEvent();
        }
    }
    
    /**
     * Shows and logs a connecting message, then sets the listener to an ObservableForwarder, or to
     * this applet if that fails. It then opens the connection and calls onConnected. A new
     * connection already in state 6 is turned into an IOException carrying errorMessage.
     */
    private void connect(boolean  negotiateProtocol) throws IOException {
        args[0] = "Secure Global Desktop";
        String text = Messages.getMessage("I1_Connecting", args);
        if (isActive()) {
            showStatus(text);
        }
        Messages.logLine(text);
        try {
            // The class is loaded by name and this applet becomes its observer; any failure to
            // load, create or cast it falls back to direct callbacks.
            Observable obs = (Observable) Class.forName("com.lorranix.tta.client.bootstrap.ObservableForwarder").newInstance();
            obs.addObserver(this);
            listener = (SessionListener) obs;
        } catch (Exception e) {
        	listener = this; 
        }
        // run and destroy later remove this same listener object from the connection.
        connection = openConnection(listener, negotiateProtocol);
        onConnected();
        /* 
         * A disconnected session counts as a failed connect.
         */
        if (connection != null && connection.getState() == 6) {
            throw new IOException(errorMessage);
        }
    }

    /**
     * Notifies every waiter on the shared lock without changing running.
     */
    private void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
    
    /**
     * running is cleared inside the lock, so a worker about to wait sees false and skips the wait
     * instead of missing the notification.
     */
    private void stopLoop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
            
    /**
     * Waits at most pollInterval, or without limit when it is zero. An interrupt is ignored, and
     * callers re-check running after the return.
     */
    private void waitForEvent() {
        synchronized (lock) {
            if (running) {
                try {
                    if (pollInterval != 0) {
                        lock.wait(pollInterval);
                    } else {
                        lock.wait();
                    }
                } catch (InterruptedException ex) {
                    /* Carry on. */
                }
            }
        }
    }
    
    /**
     * When waitForProxy returns true, the worker ends before connecting. Otherwise one path runs,
     * and an IOException from it is logged and shown in the status bar. The listener is then
     * removed from any connection.
     */
    public void run() {
        if (waitForProxy()) {
            return;
        }
        try {
            if (doLogin) {
                runLoginLoop();
            } else if (doLogout) {
                logoutAndRedirect();
            } else {
                loginFromParameters();
            }
        } catch (IOException ex) {
            Messages.logLine(ex.getMessage());
            if (isActive()) {
                showStatus(ex.getMessage());
            }
        }
        if (connection != null) {
            connection.removeListener(listener);
        }
    }

    /**
     * Marks the connection as lost for showReconnectError's title and wakes the worker to re-read
     * the state.
     */
    public void onConnectionError(Transport conn, Exception e) {
        connectionLost = true;
        String text = Messages.getMessage("W0_ConnLost");
        if (isActive()) {
            showStatus(text);
        }
        Messages.logLine(text);
        wakeUp();
    }
    
    /**
     * A null exception keeps the previous errorMessage.
     */
    public void onSessionError(Transport conn, Exception e) {
        if (e != null) {
            errorMessage = e.getMessage();    
        }
        wakeUp();
    }
    
    public void onSessionStart(Transport conn) {
        wakeUp();
    }
    
    public void onSessionEnd(Transport conn) {
        wakeUp();
    }

    /**
     * Logs the text and shows it in the status bar only when e is false, and returns true in every
     * case.
     */
    public boolean onPrompt(Transport conn, String msg, boolean e) {
        if (!e) {
            Messages.logLine(msg);
            if (isActive()) {
                showStatus(msg);
            }
        }
        return true;
    }
    
    /**
     * Clears the lost flag, so a later reconnect page carries no refused title.
     */
    public void onSessionClose(Transport conn) {
        connectionLost = false;
    }

    /**
     * Passes the current connection, which is null until connect has run.
     */
    public final int login(String username, String password) {
        return loginSession(connection, username, password);
    }
    
    public final int logout() {
        return logoutSession(connection);
    }
    
    public final void addValue(String key, String value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }
    
    /**
     * Returns an empty string for a null key or a missing entry, so a missing key looks the same
     * as a stored empty value.
     */
    public final String getValue(String key) {
        String value = null;
        if (key != null) {
            value = (String) values.get(key);
        }
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    /**
     * Removes the entry and returns it, with the same empty-string rule as getValue.
     */
    public final String removeValue(String key) {
        String value = null;
        if (key != null) {
            value = (String) values.remove(key);
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Reads the negotiation's "user name" setting with "" as the default.
     */
    public final String getUserName() {
        return getNegotiation().getSetting("user name", "");
    }

    /**
     * Returns 0 only when a connection exists and is in state 2; otherwise it returns 10.
     */
    public final int isLoggedIn() {
        int result = 10;
        if (connection != null) {
            result = (connection.getState() == 2) ?
                0 : 10;
        }
        return result;
    }

    /**
     * Any exception or a null URL gives an empty string.
     */
    public final String getWebtopFramesetURL() {
        String result = "";
        try {
            URL url = UrlBuilder.webtopUrl(getNegotiation(), getCodeBase(), 0);
            if (url != null) {
                result = url.toString();
            }
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Builds the tray URL with a null third argument; any exception or a null URL gives an empty
     * string.
     */
    public final String getWebtopURL() {
        String result = "";
        try {
            URL url = UrlBuilder.trayUrl(getNegotiation(), getCodeBase(), null, 0);
            if (url != null) {
                result = url.toString();
            }
        } catch (Exception ex) { }
        return result;
    }
    
    public final String getLoginToken() {
        return getNegotiation().getSetting("user token", "");
    }

    /**
     * Builds a cookie string from the URL-encoded user name. For example, host h:8080 and path /
     * give tta_cookie_user=<name>; domain=h; path=/;
     */
    public final String getUserCookie(String host, String path)  {
        StringBuffer buffer = new StringBuffer();
        buffer.append("tta_cookie_user"); buffer.append("=");
        buffer.append(URLEncoder.encode(getUserName()));
        appendCookieAttributes(buffer, host, path);
        return buffer.toString();
    }
    
    public final String getTokenCookie(String host, String path)  {
        StringBuffer buffer = new StringBuffer();
        buffer.append("tta_cookie_token"); buffer.append("=");
        buffer.append(URLEncoder.encode(getLoginToken()));
        appendCookieAttributes(buffer, host, path);
        return buffer.toString();
    }
    
    /**
     * The value is the codebase host, not the host argument.
     */
    public final String getDNSCookie(String host, String path)  {
        StringBuffer buffer = new StringBuffer();
        buffer.append("tta_cookie_dns"); buffer.append("=");
        buffer.append(URLEncoder.encode(getCodeBase().getHost()));
        appendCookieAttributes(buffer, host, path);
        return buffer.toString();
    }
    
    private void appendCookieAttributes(StringBuffer buffer, String host, String path) {
        buffer.append("; domain="); buffer.append(stripPort(host));
        buffer.append("; path="); buffer.append(path);
        buffer.append(";");
        
    }
   
    /**
     * Cuts at the first colon, so h:8080 gives h; a null host throws a NullPointerException.
     */
    private String stripPort(String host) {
        int index = host.indexOf(":");
        if(index >= 0) {
        	host = host.substring(0, index);
        }
        return host;
    }

    /**
     * Every update is ignored.
     */
    public void update(Observable o, Object arg) { }

    public void mouseClicked(MouseEvent e) { }

    public void mouseEntered(MouseEvent e) { }

    public void mouseExited(MouseEvent e) { }

    public void mousePressed(MouseEvent e) { }

    /**
     * Prints the codebase, document base, instance count, connected port, worker status, user name
     * and negotiation data to standard error; the "user token" feature value is masked.
     */
    public void mouseReleased(MouseEvent e) {
        System.err.println("BootStrapShell.getCodeBase()[" + instanceNumber + "]: " + getCodeBase() );
        System.err.println("BootStrapShell.getDocumentBase()[" + instanceNumber + "]: " + getDocumentBase() );
        System.err.println("BootStrapShell[" + instanceNumber + "]: instances sharing codebase: " + instancesCreated);
        System.err.println("BootStrapShell[" + instanceNumber + "]: Port used: " + RoutedSocket.getConnectedPort() );        
        System.err.println("BootStrapShell[" + instanceNumber + "]: thread, alive, running: " + (thread != null) + ", " + ((thread == null)? false : thread.isAlive()) +
                           ", " + running);
        System.err.println("BootStrapShell[" + instanceNumber + "].getUserName: " + getUserName());
        // The token itself is a credential, so only its presence is shown.
        System.err.println("BootStrapShell[" + instanceNumber + "].getLoginToken: "
                           + ("".equals(getLoginToken()) ? "" : "<hidden>"));
     
        /*
         * Negotiation data.
         */
        if (negotiation == null) {
            System.err.println("BootStrapShell[" + instanceNumber + "]: no negotiation info." );
        }
        else {
            System.err.println("NegotiateType: " + negotiation.getMajorVersion());
            System.err.println("ProtocolVersion: " + negotiation.getMinorVersion());
            System.err.println("MaxTransactionHistory: " + negotiation.getBuildVersion());
            System.err.println("ServerTFNPrefix: " + negotiation.getTfnPrefix());
            System.err.println("ServerSoftware: " + negotiation.getServerSoftware());
            System.err.println("ServerVersion: " + negotiation.getServerVersion());
            Enumeration keys = negotiation.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = "user token".equals(key) ? "<hidden>"
                               : negotiation.getSetting(key, "<Missing>");
                System.err.println("Feature Name: " + key + ".  Feature value: " + value);
            }
        }
    }
    
    // ********************************************************
    // ****************** PRIVATE INNER CLASS *****************
    // ********************************************************

    static class COMClassObject {
        /**
         * Holds the shell passed at construction and has no other members.
         */
        private BootStrapShell shell = null;
        COMClassObject(BootStrapShell s) {
            this.shell = s;
        } // BootStrapShell.COMClassObject ()
    } // BootStrapShell.COMClassObject

} // public class BootStrapShell extends LoginApplet implements Runnable
