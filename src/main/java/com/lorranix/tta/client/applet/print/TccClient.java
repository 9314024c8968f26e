/*
 * Runs a single client object that keeps one connection to a server, listens on a local port for
 * helper connections, and carries out the SOAP RPC calls the server sends: launches, printing,
 * client drives, keep-alive, restart, security change and logout. run() starts the listener. The
 * first helper to connect supplies the parameters and triggers connectToServer().
 * onSessionOpened() then sends the init call, and onSessionChanged() decides whether a lost link
 * is reconnected, redialled or stopped. The helpers table and the launches table are shared by the
 * server handlers and the helper handlers; launches are matched by Message-Id, helper id or
 * session id. Reconnect settings and the logging level are loaded from a per-user properties file
 * when the object is built and saved by stop().
 */
package com.lorranix.tta.client.applet.print;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import com.lorranix.tta.client.tcc.lwplugin.messages.LwPluginException;
import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.ErrorDialog;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;
import com.lorranix.tta.client.tcc.lwplugin.messages.LocalizedMessages;
import com.lorranix.tta.client.tcc.lwplugin.messages.TccSettings;
import com.lorranix.tta.client.applet.util.SwingWorkerShower;
import com.lorranix.tta.client.tcc.lwplugin.soap.ServerOutpostMessage;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.applet.soap.rpc.RequestHandler;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapBoolean;
import com.lorranix.tta.client.tcc.lwplugin.parser.Element;
import com.lorranix.tta.client.tcc.lwplugin.parser.Node;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.ParentElement;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapArray;
import com.lorranix.tta.client.bootstrap.ProxyConfig;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.platform.X11Display;

/**
 * One object implements every listener role, so the server connection, the helper connections, the
 * connection listener, the print service and the toolbar all report to the same state, tables and
 * fields.
 */
public final class TccClient extends TccSettings
implements ConnectionHandler, Runnable,
    RequestHandler, SessionListener, ServerConnectionListener, LaunchListener, PropertyListener, LaunchTask {
	
	/**
	 * Applet parameter name for the termination URL, also used as its label in the settings dump.
	 */
	private static final String TERMINATION_URL_KEY = "TerminationURL";
	private static final String LOG_DIR_KEY = "LogDir";
	
	/**
	 * Keys of the per-user preferences file, written by savePreferences() and read back by
	 * loadPreferences().
	 */
	private static final String LOGGING_LEVEL_KEY = "logging.level";
	private static final String RECONNECT_KEY = "reconnect";
	private static final String RECONNECT_ATTEMPTS_KEY = "reconnect.attempts";
	private static final String RECONNECT_WAIT_KEY = "reconnect.wait";
	private static final String RESOURCE_BUNDLE_NAME = "com.lorranix.tta.client.applet.print.ClientMessages";

    /**
     * Lifecycle values held in state: connectToServer() and reconnect() set STARTING,
     * onSessionOpened() sets CONNECTED, onSecurity() sets RECONNECTING, stop() moves through
     * STOPPING to STOPPED, and onSessionClosed() resets to IDLE just before stopping.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_RECONNECTING = 4;
    public static final int STATE_STOPPED = 5;
    
    /**
     * Choices consulted by onSessionChanged() when an established server link drops: stop, ask the
     * user, or reconnect straight away.
     */
    public static final int RECONNECT_NEVER = 0;
    public static final int RECONNECT_ASK = 1;
    public static final int RECONNECT_AUTO = 2;
	    
    /**
     * Level passed to Log.log when a launch id is unknown or null.
     */
    public static final int LOG_LEVEL_ERROR = 16;
    
    /**
     * stop() clears this, so a later getInstance() builds a fresh client that loads the
     * preferences again.
     */
    private static TccClient instance = null;
    private ConnectionListener listener;

    private ServerConnection serverConnection;
    /**
     * Helper connections keyed by helper id, added in onConnectionOpened() and removed in
     * onDisconnect(); a connection with a null helper id is never stored here.
     */
    private Hashtable helpers = new Hashtable();
    /**
     * Launch requests keyed by transaction id (the Message-Id of the server call), filled by
     * dispatchLaunch() and launchInPlace() and emptied by cancel, termination and in-place to
     * out-of-place conversion.
     */
    private Hashtable launches = new Hashtable();
    /**
     * Defaults of 30 attempts and 2000 ms between them; loadPreferences() may overwrite both, and
     * reconnect() hands them to the new ServerConnection.
     */
    private int reconnectAttempts = 30;
    private int reconnectWaitMillis = 2000;
    private StateListener clientListener;
    private int state = STATE_IDLE;
    private URL codeBase;
    private String proxy;
    private PrintControl printService;
    private SessionApplet deviceService;
    /**
     * Restart data from onRestartData(); reconnect() takes server, port and cookie from it, and
     * onRestartEvent() takes helper id, URL and frame.
     */
    private ServerLaunchInfo settings = new ServerLaunchInfo();
    /**
     * Capability requests held back until the print service reports it is initialized; execute()
     * answers and drains them.
     */
    private Vector pendingPrints = new Vector();
    private int reconnectMode = RECONNECT_AUTO;
    private URL terminationUrl;
    private ClientInfo clientInfo = new ClientInfo();
    private String logDir;
    private String code;
    private String baseRoute;
    /**
     * Created with capacity 16 on the first web-server event that could not reach its helper;
     * onConnectionOpened() flushes it per helper.
     */
    private EventCache eventCache;
    /**
     * Resolved once by getLaunchParams(); stays null if the local host lookup fails, and the
     * lookup is then retried on the next call.
     */
    private String clientIp;
    /**
     * Set by onKeepAlive() and cancelled and dropped by onSessionChanged() when the server link
     * changes.
     */
    private KeepAliveTask requestTimer;
    private ConnectionInfoFrame connectionInfoWindow;
    /**
     * Display values computed lazily on first use and reset together by clearDisplayCache(); the
     * wrapper types let null mean not yet computed.
     */
    private Dimension screenSize;
    private Dimension outOfPlaceSize;
    private Boolean localXAvailable;
    private Integer colorDepth;
    private MessageSource resources = new LocalizedMessages(RESOURCE_BUNDLE_NAME, "I0_TCC");
    private File prefsFile;
    private OptionsFrame optionsWindow;
    /**
     * Zero until startListener() stores the port the listener actually bound.
     */
    private int listeningPort;

    /* This class is a singleton - private constructor */
    private TccClient() {
        // Field initializers run before this body, so any values loaded from the preferences file
        // replace the defaults declared above.
        loadPreferences();
    }

    public final static TccClient getInstance() {
        // A new client is built only when none exists, so a call after stop() gets a fresh object.
        if (instance == null) {
            instance = new TccClient();
        }        
        return instance;
    }

    /**
     * The port this client listens on for TCC Helpers.
     */
    public final int getListeningPort() {
        return listeningPort;
    }

    private void setListeningPort(int port) {
        listeningPort = port;
    }

    /**
     * The connection cookie, sent as SO-Id.
     */
    public final String getId() {
        // The same cookie value is sent to the server in the SO-Id header.
        return getConnectionCookie();
    }

    public MessageSource getDispatcher() {
        return resources;
    }

    protected KeepAliveTask getTimer() {
        return requestTimer;
    }
    
    public final MessageSource getResources() {
        return resources;
    }

    /**
     * Whether to never try to reconnect, ask the user, or always
     * automatically reconnect.
     */
    public final int getReconnectMode() {
        return reconnectMode;
    }
    
    /**
     * How many times should we attempt to reconnect?
     */
    public final int getReconnectAttempts() {
        return reconnectAttempts;
    }
    
    /**
     * How many seconds to wait for reconnect attempts?
     */
    public final int getReconnectWaitSeconds() {
        // The setter stores whole seconds times 1000, so the division is exact: the default 2000
        // ms gives 2.
        return reconnectWaitMillis / 1000;
    }
    
    /**
     * Specify a value RECONNECT_NEVER, RECONNECT_ASK, or RECONNECT_AUTO
     */
    public final void setReconnectMode(int value) {
        // An out-of-range value such as 7 leaves the mode unchanged, so a bad saved preference
        // keeps RECONNECT_AUTO.
        switch (value) {
            case RECONNECT_NEVER:
            case RECONNECT_ASK:
            case RECONNECT_AUTO:
                reconnectMode = value;
                break;
            default:
                // Ignore invalid settings
                break;
        }
    }
    
    /**
     * How many times should we attempt to reconnect?
     */
    public final void setReconnectAttempts(int value) {
        // Negative counts are ignored; zero is accepted.
        if (value >= 0) {
            reconnectAttempts = value;
        }
    }
    
    /**
     * How many seconds to wait for reconnect attempts?
     */
    public final void setReconnectWaitSeconds(int value) {
        if (value >= 0) {
            // Stored in milliseconds, e.g. 5 seconds becomes 5000; negative values leave the old
            // wait in place.
            reconnectWaitMillis = value * 1000;
        }
    }
    
    public void readArgs(String[] args) {
        // The base class reads its arguments first, and the lines below then override or add the
        // client-specific ones.
        super.readArgs(args);
        // The helper starts the TCC with -connectioncookie, not the base class's -SO-Id.
        setConnectionCookie(getArgument(args, "connectioncookie", getConnectionCookie()));
		// Each argument below falls back to the field's current value when absent, so reading
		// arguments never clears an earlier setting.
		codeBase = getArgUrl(args, "codebase",
                null, codeBase);
		terminationUrl = getArgUrl(args,
                "terminationurl", null, terminationUrl);
        logDir = getArgument(args, "logdir", logDir);
        
		code = getArgument(args, "code", code);
        // Each of the three read paths ends with a debug dump, so the log shows the merged
        // settings.
        logParameters();
    }
    
    protected void readParams(SoapMethodCall params) {
        super.readParams(params);

        try {
            // code is optional here; a missing parameter keeps whatever value arguments or applet
            // parameters already set.
            code = params.getString("code");
        }
        catch (NoSuchParameterException ex) {
        }
        
        logParameters();
    }
    
    public void readApplet (Applet applet) {
        super.readApplet(applet);

        // The applet's own codebase always replaces any earlier value, unlike the optional
        // parameters that follow.
        codeBase = applet.getCodeBase();
        terminationUrl = getAppletUrl(applet,
                TERMINATION_URL_KEY, terminationUrl);
        logDir = getAppletParameter(applet, LOG_DIR_KEY, logDir);
        logParameters();
    }
    
    private void logParameters() {
        // The settings text is built only when debug logging is enabled, so normal runs skip the
        // string work.
        if (Log.isEnabled(Log.DEBUG)) {
            StringBuffer sv = new StringBuffer();
            sv.append("TCC parameters\n");
            appendSettings(sv);
            Log.debug(sv.toString());
        }
    }
    
    public URL getTerminationUrl() {
        return terminationUrl;
    }
    
    public String getBaseRoute() {
        return baseRoute;
    }

    public String getLogDir() {
        // Fallback chain: an explicit log directory, then the directory the base class reports,
        // then the user's home directory if that lookup throws.
        if (logDir != null) {
            return logDir;
        }
        try {
            return getTccDirectory();
        }
        catch (LwPluginException ex) {
            return TempDirectories.getUserHomeDir();
        }
    }
    
    public String getCode() {
        return code;
    }
    
    private File getPrefsFile() {
        // Built once and cached as <home><separator>tcc<separator>tcc.properties.
        if (prefsFile == null) {
            StringBuffer path = new StringBuffer(TempDirectories.getUserHomeDir());
            String separator = TempDirectories.getFileSeparator();
            // When null is returned nothing is cached, so the next call tries again, and the
            // callers' catch-all handlers log the failure.
            if ((path == null) || (separator == null)) {
                return null;
            }
            path.append(separator);
            path.append("tcc");
            path.append(separator);
            path.append("tcc.properties");
            prefsFile = new File(path.toString());
        }
        return prefsFile;
    }

    private void savePreferences() {
        try {
            // All four values are saved as decimal strings, e.g. reconnect=2 for RECONNECT_AUTO.
            Properties prefs = new Properties();
            prefs.put(LOGGING_LEVEL_KEY, Integer.toString(EventLogger.getInstance().getLevel()));
            prefs.put(RECONNECT_KEY, Integer.toString(getReconnectMode()));
            prefs.put(RECONNECT_ATTEMPTS_KEY, Integer.toString(getReconnectAttempts()));
            prefs.put(RECONNECT_WAIT_KEY, Integer.toString(getReconnectWaitSeconds()));
            // Creates the tcc directory on the first save so the stream below can open the file.
            getPrefsFile().getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(getPrefsFile());
            try {
                prefs.save(out, "TCC preferences");
            }
            finally {
                // Closed in finally so the file handle is released even when writing fails.
                out.close();
            }
            Log.debug("Saved TCC preferences to " + getPrefsFile());
        }
        catch (Exception ex) {
            // Any failure is only logged, so stop() goes on shutting down services.
            Log.error("Can't save TCC preferences");
        }
    }

    private void loadPreferences() {
        try {
            Properties prefs = new Properties();
            // On a first run the file does not exist, the open throws, and the outer handler logs
            // it; the field defaults then stay in force.
            FileInputStream in = new FileInputStream(getPrefsFile());
            try {
                prefs.load(in);
            }
            finally {
                in.close();
            }
            Log.debug("Loaded TCC preferences from " + getPrefsFile());
            
            // Each key is parsed in its own try block, so one bad value does not keep the other
            // keys from loading; the setters apply the range checks.
            String loggingLevel = prefs.getProperty(LOGGING_LEVEL_KEY);
            if (loggingLevel != null) {
                try {
                    EventLogger.getInstance().setLevel(Integer.parseInt(loggingLevel));
                }
                catch (Exception ex) {
                    Log.error(loggingLevel + " is not a valid logging level");
                }
            }
            
            String reconnectMode = prefs.getProperty(RECONNECT_KEY);
            if (reconnectMode != null) {
                try {
                    setReconnectMode(Integer.parseInt(reconnectMode));
                }
                catch (Exception ex) {
                    // Intentionally ignored
                }
            }
            
            String reconnectAttempts = prefs.getProperty(RECONNECT_ATTEMPTS_KEY);
            if (reconnectAttempts != null) {
                try {
                    setReconnectAttempts(Integer.parseInt(reconnectAttempts));
                }
                catch (Exception ex) {
                    // Intentionally ignored
                }
            }
            
            String reconnectWait = prefs.getProperty(RECONNECT_WAIT_KEY);
            if (reconnectWait != null) {
                try {
                    setReconnectWaitSeconds(Integer.parseInt(reconnectWait));
                }
                catch (Exception ex) {
                    // Intentionally ignored
                }
            }
        }
        catch (Exception ex) {
            Log.error("Can't load TCC preferences");
        }
    }

    public final int getState() {
        return state;
    }
    
    private void startServices() {
        try {
            // Each service is created once per client, so redials and reconnects reuse them; if
            // ensureInitialized() throws, printService is already assigned and is not created
            // again.
            if (printService == null) {
                printService = new PrintControl(codeBase);
                printService.ensureInitialized();
                EventLogger.logInfo("Started printing services");  
            }            
        } catch (Exception e) {
            EventLogger.logError("Could not start printing services");
            Log.exception(e);
        }
        
        try {
            // Started in a separate try block so a print-service failure does not keep the device
            // service from starting.
            if (deviceService == null)
                deviceService = new SessionApplet(codeBase);
            EventLogger.logInfo("Started Client Device Managment");
        } catch (Exception e) {
            EventLogger.logError("Could not start Client Device Managment");
            Log.exception(e);
        }
    }
    
    private void applyRouteMode() {
        // The route mode depends only on the SSL setting: 1 for a plain connection, 3 for SSL.
        int mode = 1;
        boolean useSSL = isSsl();
        if (useSSL) {
            mode = 3;
        }
        // Called before each connectToServer() and again in onSecurity(), so the route mode
        // follows the current security level.
        RoutedSocket.setRouteMode(mode);
    }

    public String getProxy() {
        return proxy;
    }

    public String getSocksProxy() {
        return null;
    }

    public Enumeration getDisabledHelpers() {
        Vector disabled = new Vector();
        return disabled.elements();
    }

    public void setProxy(String s) {
        // Only the first call takes effect; a null argument is treated as DIRECT, and the value
        // kept is whatever LoginApplet returns.
        if (proxy == null) {
            proxy = LoginApplet.setProxyServer(s == null ? "DIRECT" : s);
            // The log line distinguishes a direct connection from a proxy by the prefix of the
            // stored string.
            if (proxy.startsWith("DIRECT")) {
                EventLogger.logInfo("Direct connection to the server");
            }
            else {
                EventLogger.logInfo("Using proxy " + proxy);
            }
        } 
    }
    
    private void connectToServer() {
        // STARTING is set before the connection thread starts, so a second helper arriving
        // meanwhile does not trigger another connect.
        state = STATE_STARTING;
        startServices();
        applyRouteMode();
        EventLogger.logInfo("Attempting to connect to " + getServer()
            + ":" + getPort());
        try {
            // The client is passed as both callback arguments, and the connection runs on its own
            // thread and reports back through onSessionOpened(), onSessionClosed() and
            // onSessionChanged().
            ServerConnection c = new ServerConnection(
                this, this, getServer(), getPort(),
                codeBase, proxy != null);
            serverConnection = c;
            // If construction throws, the error is logged and state stays STARTING.
            new Thread(c, "Server Connection").start();
        }
        catch (Exception ex) {
            EventLogger.logError("Can't connect to server.");
        }
    }

    /**
     * Send an init.
     */
	private void sendInit() throws IOException {
        // Builds the init RPC that the server gets first on each new connection.
        SoapMethodCall msg = new ServerOutpostMessage(
                "ns1:init");
        
        // Add parameters
        msg.putString("connectioncookie", getConnectionCookie());  
        // The port is sent so the server knows where this client listens for helpers.
        msg.putInt("port", getListeningPort()); 
        // The capabilities table comes from getLaunchParams(), which covers display, OS, printer,
        // log file and client IP.
        msg.putParameter("clientcapabilities",
                new SoapArray("cap", getLaunchParams()));
        msg.putParameter("drives", new SoapArray("xsd:string", "drive"));
        
        HttpMessage packet = new SoapPostRequest(msg.toElement());
        
        // Try reusing cookie
        String newcookie = settings.getConnectionCookie();
        // Cookie choice: with no current cookie, or when restart data holds a different non-null
        // cookie, the restart value is adopted; e.g. current A and restart B gives B, current A
        // and restart null keeps A.
        String currentCookie = getConnectionCookie();
        if ((currentCookie == null) || 
                ((newcookie != null) && !currentCookie.equals(newcookie))) {
            setConnectionCookie(newcookie);
        }
        // The cookie chosen above goes in the SO-Id header.
        packet.setHeader("SO-Id", getConnectionCookie());

        // Send to server
        packet.setHeader("Message-Id", "0");
        // The init always carries Message-Id 0.
        EventLogger.logInfo("SO (" + getConnectionCookie() + ")"
            + " is about to send an init.  Listening port is "
            + getListeningPort());
        // Sent through the connection stored in serverConnection, which onSessionOpened() sets
        // just before calling this.
        serverConnection.sendPacket(packet);
    }

    public void startListener() throws IOException {
        // Start listener
        listener = new ConnectionListener(this);
        // The listener runs on its own thread; each accepted socket comes back through
        // onConnection().
        new Thread(listener, "SO connection listener").start();

        // Store port
        setListeningPort(listener.getPort());
        // When a port file is configured, the bound port is written there; otherwise only a
        // warning is logged.
        if (getPortFile() != null) {
            // Enable file access where a privilege method is available
            Method enableMethod =
                AwtHelper.getEnablePrivilegeMethod();
            // The privilege method is looked up and invoked reflectively only where the runtime
            // provides one, and any failure of that call is ignored.
            if (enableMethod != null) {
                try {
                    enableMethod.invoke(null,
                            new Object[] {"UniversalFileAccess"});} catch (Exception ignored) { }
            }

            // Write the listening port to the file
            OutputStreamWriter w = new FileWriter(getPortFile());
            // Writes the decimal port followed by a newline, e.g. 51234 and then '\n'; an
            // IOException here propagates to run().
            String portNumber = String.valueOf(getListeningPort());
            w.write(portNumber, 0, portNumber.length());
            w.write((int) '\n');
            w.close();
            Log.log(Log.DEBUG,
                    "Wrote " + getListeningPort() + " to " + getPortFile());
        }
        else {
            EventLogger.logWarning(
                    "Listening port file has not been specified");
        }
    }
    
	public synchronized void stop() {
	    // Guards against running twice: once STOPPING or STOPPED, further calls do nothing.
	    if (!((state == STATE_STOPPED) || (state == STATE_STOPPING))) {
            state = STATE_STOPPING;
            // Preferences are saved first, before anything can fail in the shutdown steps.
            savePreferences();
            
    	    /* Stop the server connection and the listener,
    	    stop any existing Helpers,
    	    stop the CDM, if started,
    	    stop the print service, if started */
            try {
                // Shutdown order: server connection, listener, each helper, device service, print
                // service, then the state listener; an exception skips the steps after it within
                // this block.
                if (serverConnection != null) {
                    Log.log(Log.DEBUG,
                        "Stopping the server connection ...");
                    serverConnection.disconnect();
                }
                if (listener != null) {
                    Log.log(Log.DEBUG, "Stopping the listener...");
        			listener.close();
                }
                // Kill any helper connection threads
                Enumeration helperConnections = getHelpers();
                // Each helper is disconnected without being removed from the table here.
                while (helperConnections.hasMoreElements()) {
                    HelperConnection plugin = (HelperConnection) helperConnections.nextElement();
                    Log.log(Log.DEBUG,
                            "Stopping " + plugin);
                    plugin.disconnect();
                }
                if (deviceService != null) {
                    Log.log(Log.DEBUG, "Stopping CDM");
                    deviceService.stop();
                    deviceService.destroy();
                }
                if (printService != null) {
                    Log.log(Log.DEBUG, "Stopping printing");
                    printService.stop();                
                    printService.destroy();
                }
                if (clientListener != null) {
                    // The state listener is notified while state is still STOPPING, since STOPPED
                    // is set after this block.
                    clientListener.onStateChanged(this);
                }
                Log.log(Log.DEBUG, "Stopped everything");
            } catch (Exception e) {
                e.printStackTrace();
                // Move along quietly
            }
            
            /* Only if everything has been stopped should the state be stopped */
            state = STATE_STOPPED;
            // STOPPED is reached even if a step above threw, and the event logger is destroyed
            // after this last message.
            EventLogger.logInfo("Secure Global Desktop Client stopped");
            EventLogger.destroy();
            
            if (connectionInfoWindow != null) {
                connectionInfoWindow.dispose();
                connectionInfoWindow = null;
            }
            if (optionsWindow != null) {
                optionsWindow.dispose();
                optionsWindow = null;
            }
            // Clearing the singleton lets the next getInstance() build a new client.
            instance = null;
	    }
	}
    
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public HelperConnection getHelper(String source) {
		// Hashtable rejects a null key with NullPointerException, which is caught so a null id
		// yields null.
		try {
			return (HelperConnection) helpers.get(source); 
		} catch (NullPointerException e) {
		    return null;
		}
	}
	
    /**
     * Matches on the helper's request id rather than the helper-id key, so it needs a full scan; a
     * null source returns null.
     */
    public HelperConnection findHelper(String source) {
        if (source != null) {
            Enumeration e = getHelpers();
            while (e.hasMoreElements()) {
                HelperConnection helper = (HelperConnection) e.nextElement();
                try {
                    if (source.equals(helper.getRequestId())) {
                        return helper;
                    }
                } catch (NullPointerException ex) {
                }
            }
            return null;
        }
        return null;        
    }
    
    public Enumeration getHelpers() {
        return helpers.elements();
    }
    
    /**
     * Adds the client's own settings after the base class's for the debug dump.
     */
    protected void appendSettings(StringBuffer sv) {
        super.appendSettings(sv);
        appendSettingObject(sv, TERMINATION_URL_KEY, terminationUrl);
        appendSettingString(sv, LOG_DIR_KEY, getLogDir());
        appendSettingString(sv, "code", code);
        appendSettingObject(sv, "codebase", codeBase);
    }

    /**
     * Stores under the given id, replacing any launch already there.
     */
    private void putLaunch(String id, LaunchRequest launch) {
        launches.put(id, launch);
    }
    
    public LaunchRequest getLaunch(String id) {
        // Guarded because Hashtable.get(null) throws.
        if (id == null) {
            return null;
        }
        return (LaunchRequest) launches.get(id);
    }

    /**
     * Looks for the an AIP/EL in the launches references for this applet.
     * Use the transaction if possible.
     * Otherwise, use the AIP/EL id.
     */
    public LaunchRequest findLaunch(String transactionId, String aipelId) {
        // A transaction id is a direct key lookup; if it is absent or not found, the session id is
        // matched by a scan instead.
        if (transactionId != null) {
            LaunchRequest l = (LaunchRequest) launches.get(transactionId);
            if (l != null) {
                return l;
            }
        }
        if (aipelId != null) {
            Enumeration e = launches.elements();
            while (e.hasMoreElements()) {
                LaunchRequest req = (LaunchRequest) e.nextElement();
                // A launch with a null session id throws here and is skipped by the catch.
                try {
                    if (req.getSessionId().equals(aipelId)) {
                        return req;
                    }
                } catch (NullPointerException ex) {
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Removes one entry whose value is this launch, whatever its key.
     */
    private void removeLaunch(LaunchRequest launch) {
        // Launches are keyed by id, so remove the entry holding this launch
        launches.values().remove(launch);
    }
    
    /**
     * Only HelperLaunch entries are checked; one with a null helper id is skipped by the catch.
     */
    private HelperLaunch findInPlaceLaunch(String helperid) {
        Enumeration e = launches.elements();
        while (e.hasMoreElements()) {
            LaunchRequest req = (LaunchRequest) e.nextElement();
            if (req instanceof HelperLaunch) {
                HelperLaunch helper = (HelperLaunch) req;
                try {
                    if (helper.getHelperId().equals(helperid)) {
                        return helper;
                    }
                } 
                catch (NullPointerException ex) {
                }
            }
        }
        return null;
    }
    
    private HelperLaunch findLaunchForHelper(HelperConnection plugin) {
        if (plugin != null) {
            return findInPlaceLaunch(plugin.getHelperId());
        }
        return null;
    }

    /**
     * Estimates the largest frame content that fits on screen by packing a test frame around a
     * button and subtracting the decoration size.
     */
    public Dimension getMaxOutOfPlaceSize() {
        if (outOfPlaceSize == null) {
            // A copy of the cached screen size, so the subtraction below does not change
            // screenSize.
            outOfPlaceSize = new Dimension(getScreenSize());
            Frame testFrame = new Frame();
            testFrame.setLayout(new BorderLayout());
            Component testButton = new Button("Lorranix");
            testFrame.add(testButton, BorderLayout.CENTER);
            testFrame.pack();
            Dimension frameSize = testFrame.getSize();
            Dimension buttonSize = testButton.getSize();
            // Example: screen 1280x1024, packed frame 120x60, button 100x30, so the decoration is
            // 20x30 and the result is 1260x994, or 1260x964 with the extra height step below.
            outOfPlaceSize.width -= (frameSize.width
                    - buttonSize.width);
            outOfPlaceSize.height -= (frameSize.height - buttonSize.height);
            testFrame.dispose();
            // Subtract the frame decoration height once more on OS family 4
            if (PlatformInfo.getOsFamilyId() == PlatformInfo.OS_MACINTOSH) {
                // On that OS family the decoration height is taken off twice.
                outOfPlaceSize.height -= (frameSize.height - buttonSize.height);
            }
        }
        return outOfPlaceSize;
    }
    
    public Dimension getScreenSize() {
        // Read from the toolkit once and cached until clearDisplayCache().
        if (screenSize == null) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            screenSize = new Dimension(tk.getScreenSize());
        }
        return screenSize;
    }
    
    public boolean isLocalX() {
        if (localXAvailable == null) {
            // Checked once; the Boolean stays null only until the first call.
            localXAvailable = X11Display.isX11Available() ? Boolean.TRUE : Boolean.FALSE;
        }
        return localXAvailable.booleanValue();
    }
    
    public int getColorDepth() {
        if (colorDepth == null) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            ColorModel cm = tk.getColorModel();
            // Bits per pixel of the default color model, e.g. 24.
            colorDepth = new Integer(cm.getPixelSize());
        }
        return colorDepth.intValue();
    }
    
    private void clearDisplayCache() {
        // Resets every lazily cached display value, so the next getters query the toolkit again.
        screenSize = null;
        outOfPlaceSize = null;
        localXAvailable = null;
        colorDepth = null;
    }

    /**
     * Each size is sent as a Short, narrowed from int by cast.
     */
    private void addDisplayInfo(Hashtable table) {
        Dimension screen = getScreenSize();
        Dimension max = getMaxOutOfPlaceSize();
        table.put("screenwidth", new Short((short) screen.width));
        table.put("screenheight", new Short((short) screen.height));
        table.put("maxoutofplacewidth", new Short((short) max.width));
        table.put("maxoutofplaceheight", new Short((short) max.height));
        table.put("colordepth", new Short((short) getColorDepth()));
        table.put("localx", isLocalX() ? Boolean.TRUE : Boolean.FALSE);
    }
    
    private void addOsInfo(Hashtable table) {
        table.put("os", PlatformInfo.getOsFamily());
        table.put("osversion", PlatformInfo.getOsDisplayName());
    }
    
    private void addPrinterInfo(Hashtable table) {
        // These four entries are added on every call, whether or not a print service exists.
        table.put("printerid", new Integer(16));
        table.put("printerurl", "LPD:");
        table.put("printerusername", " ");
        table.put("printerpassword", " ");

        // With no print service, only the fixed entries above are sent.
        if (printService != null) {
            // When initialized, real names are sent and "to be discovered" fills in any unknown
            // value; otherwise all four entries use that placeholder.
            if (printService.isInitialized()) {
                String shortName = printService.getDefaultPrinterName();
                if (shortName == null) {
                    shortName = "to be discovered";
                }
                // The driver name is the default printer name with a w32x86: prefix, e.g. Office
                // becomes w32x86:Office.
                String driverName = "w32x86:" + shortName;
	        
                // The printer info has the form os=<OS display name>+driver=<driver name>.
                StringBuffer details = new StringBuffer();  
                details.append("os=");
                details.append(PlatformInfo.getOsDisplayName());
                details.append("+driver=");
                details.append(printService.getDriverName());
                table.put("printerinfo", details.toString());
                table.put("printername", shortName);
                table.put("printerdriver", driverName);
                String status = printService.getStatus();
                if (status == null) {
                    status = "to be discovered";
                }
                // The print service status is sent under the multipleprinters key.
                table.put("multipleprinters", status);
            }
            else {
                // Printers have not been initialized
                table.put("printerinfo", "to be discovered");
                table.put("printername", "to be discovered");
                table.put("printerdriver", "to be discovered");
                table.put("multipleprinters", "to be discovered");
            }
        }
    }
    
	public Hashtable getLaunchParams() {
		// A new table is built on each call; sendInit() sends it as the client capabilities.
		Hashtable		params = new Hashtable();
        
        // code and logfile are included only when known.
        if (code != null) {
            params.put("code", code);
        }
        
        String logFilename = EventLogger.getInstance().getLogFileName();
        if (logFilename != null) {
            params.put("logfile", logFilename);
        }
        
        addDisplayInfo(params);
        addOsInfo(params);
        addPrinterInfo(params);
        
        if (clientIp == null) {
            try {
                // The address is looked up at most once successfully and reused on later calls.
                clientIp = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException ignored) {
            }
        }
        if (clientIp != null) {
            params.put("scottasessiontccclientip", clientIp);
        }
        
		return params;
	}
    
    /**
     * Never returns null: without a device service an empty table stands in, so callers can
     * enumerate it directly.
     */
    public Hashtable getDriveMap() {
        if (deviceService != null) {
            return deviceService.getParameters();
        }
        else {
            return new Hashtable();
        }
    }
    
	public boolean hasDrives() {
        if (deviceService != null) {
            // Reports drives only while the device session is active.
            return deviceService.isSessionActive();
        }
        else {
            return false;
        }
    }
    
    /**
     * Handles a launch the server asked for, whether it arrives by request-launch or do-launch.
     */
    private void dispatchLaunch(LaunchDispatcher dispatcher, SoapPostRequest msg, LaunchRequest launch) {
        // Local launches run immediately and are not stored; the server hears back only when they
        // fail, through a fault.
        if (launch instanceof LocalWindowsLaunch) {
            LocalWindowsLaunch localLaunch =
                (LocalWindowsLaunch) launch;
            SoapFault fault = localLaunch
                .launchLocalWindows();
            if (fault != null) {
                EventLogger.logError("Local launch "
                        + localLaunch.getCommandLine()
                        + " failed");
                dispatcher.sendFault(msg, fault, getConnectionCookie());
            }
            else {
                EventLogger.logInfo("Local launch "
                    + localLaunch.getCommandLine()
                    + " succeeded");
            }
        }
        else {        
            // Store this for later completion and match with AIP/L id.
            String messageId = msg.getHeader("Message-Id");
            // Without a Message-Id the launch is not stored, so later do-launch, cancel or result
            // calls cannot find it by transaction id.
            if (messageId != null) {
                // The first launch stored under an id is kept; a repeated id neither replaces it
                // nor gets the proxy credentials, yet the new launch object is still dispatched
                // below.
                if (getLaunch(messageId) == null) {
                    String proxyAuth = getProxyAuth();
                    if (proxyAuth != null) {
                        launch.setProxyAuth(proxyAuth);
                    }
                    // The Message-Id serves as both transaction id and helper request id, so
                    // onLaunchReady() can match a helper's request id back to this launch.
                    launch.setTransactionId(messageId);
                    launch.setHelperRequestId(messageId);
                    putLaunch(messageId, launch);
                }
            }

            // A launch without session info stays stored until a later do-launch supplies it.
            if (launch.hasSessionInfo()) {
                if (launch instanceof HelperLaunch) {
                    HelperLaunch inplace = (HelperLaunch) launch;
                    HelperConnection plugin = getHelper(inplace.getHelperId());
                    // If the helper has not connected yet, onLaunchReady() starts the launch when
                    // it does.
                    if (plugin != null) {
                        // Browser is ready - launch now!
                        Log.log(Log.DEBUG,
                                "Starting in-place launch "
                                + inplace.getHelperId()
                                + " now.");
                        launchInPlace(inplace, plugin);
                    }
                    else {
                        // Have to wait for the plug-in to connect.
                        Log.log(Log.DEBUG,
                                "Have to wait until plugin for in-place launch "
                                + inplace.getHelperId()
                                + " comes in.");
                    }
                }
                else if (launch instanceof OutOfPlaceLaunch) {
                    OutOfPlaceLaunch outgoing =
                        (OutOfPlaceLaunch) launch;
                    Log.debug("Starting out-of-place launch");                            
                    // Out-of-place launches start straight away with the current codebase and
                    // proxy.
                    outgoing.launchOutOfPlace(codeBase, proxy);
                }
            }
            else {
                Log.debug("Missing AIP/L parameters from launch.  Can't do yet");
            }
        }
        
    }
    
    /**
     * Blocks the calling thread until onPropertyRemoved() calls notifyAll() on this launch after
     * the related launch terminates.
     */
    private void waitForAgedPassword(LaunchRequest waitFor) {
        // Wait for the user to finish and notify us.
        synchronized (waitFor) {
            // The response is sent while the monitor is held, so the notifier, which must take the
            // same monitor, cannot notify before wait() starts.
            waitFor.sendResponse(getConnectionCookie());
            try {
                // NOTE - this blocks until notifyAll() is called!!
                Log.debug("Blocking "
                        + waitFor.getAppName()
                        + " while waiting for manual aged-password handler");
                // An interrupt ends the wait silently, and the caller carries on as if the handler
                // had completed.
                waitFor.wait();
                Log.debug("Manual aged-password handler for "
                        + waitFor.getAppName()
                        + " has completed");
            }
            catch (InterruptedException ignored) {
            }
        }
    }
 
    /**
     * Returns null when no proxy is set; DIRECT and other strings are passed whole to the
     * credentials lookup.
     */
    private String getProxyAuth() {
        String result = null;
        String proxyHost = proxy;
        if (proxyHost != null) {
            // Drops the 6-character prefix, e.g. "PROXY host:8080" becomes "host:8080".
            if (proxy.startsWith("PROXY")) {
                proxyHost = proxy.substring(6);
            }
            else if (proxy.startsWith("SOCKS")) {
                proxyHost = proxy.substring(6);
            }
            result = ProxyConfig.getCredentials(proxyHost);
            Log.log(Log.DEBUG,
                    "Got proxy authentication: " + (result != null));
        }
        return result;
    }

    private void launchInPlace(HelperLaunch launch, HelperConnection plugin) {
        // Are we doing an in-place launch?
        if (plugin.isInPlace()) {
            // An in-place helper gets the launch itself.
            launch.sendTo(plugin);
        }
        else {
            // Try to convert it to an out-of-place launch
            OutOfPlaceLaunch out =
                LaunchRequest.fromHelper(launch);
            // If the helper is not in-place, the launch is converted to an out-of-place one; when
            // that is impossible, only an error is logged.
            if (out != null) {
                // Replace the in-place launch entry with the out-of-place one and start it
                removeLaunch(launch);
                // The converted launch is stored under its own transaction id.
                putLaunch(out.getTransactionId(), out);
                out.launchOutOfPlace(
                        codeBase, proxy);
            }
            else {
                EventLogger.logError(
                        "Couldn't do launch " + launch.getAppName());
            }
        }
    }
    
    /**
     * Replies with a Client.MissingParameter fault carrying the parameter name, after logging it
     * with the RPC name.
     */
    private void sendMissingParameter(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params, String parameter) {
        EventLogger.logError(
                "Missing parameter, " + parameter
                + ",  in SOAP RPC call " + params.getName());
        dispatcher.sendFault(msg, 
                new SoapFault("Client.MissingParameter", parameter), getConnectionCookie());
    }
    
    public void setClientListener(StateListener l) {
        clientListener = l;
	}
    
    /**
     * Reconnect to the server.
     */
    private synchronized void reconnect() {
        // Once stop() has begun, a lost connection is not reconnected.
        if ((state == STATE_STOPPING) || (state == STATE_STOPPED)) {
            // Leaving the state untouched here keeps a stopping client from starting a new
            // connection.
            return;
        }
        // Without restart data the current server and port are used again.
        if ((settings.getServer() != null) && (settings.getPort() != 0)) {
            setServer(settings.getServer());
            setPort(settings.getPort());
            // The cookie from the restart data goes through setCookie(), not
            // setConnectionCookie().
            setCookie(settings.getConnectionCookie());
        }
        state = STATE_STARTING;
        // Unlike connectToServer(), this gives ServerConnection the retry count and wait, and it
        // does not restart services or reapply the route mode.
        ServerConnection c = new ServerConnection(
                this, this, getServer(), getPort(),
                codeBase, proxy != null, reconnectAttempts, reconnectWaitMillis);
        // Kept so that stop() also ends a reconnect still in progress.
        serverConnection = c;
        new Thread(c, "Server Connection").start();
    }
    
    /**
     * Called when the reconnect mode is ASK; the client stays disconnected until the user answers.
     */
    private void promptReconnect() {
        // Show the user a Yes and No button
        String yes = resources.getString("I0_ReconnectYes");
        String no = resources.getString("I0_ReconnectNo");
        // The completion listener gets the Yes label and this client, so it can tell the answers
        // apart.
        LaunchCompletionListener action = new LaunchCompletionListener(yes, this);
        SwingWorkerShower.showQuestion(resources, action,
                resources.getString("I0_ReconnectQuestion"),
                new Object[] { yes, no });
    }
    
    public void onClientCapabilities(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // Optional printer info from the server is handed to the print service when both exist.
        String defaultPrinterInfo = params.hasParameter("defaultprinterinfo")
            ? params.getString("defaultprinterinfo") : null;
        if (defaultPrinterInfo != null && printService != null) {
            printService.setPrinterInfo(defaultPrinterInfo);
        }
        CapabilitiesSender request = new CapabilitiesSender(dispatcher, msg, params);
        // Answered at once when there is no print service or the printers are ready.
        if ((printService == null) || printService.isInitialized()) {
            request.onJobEvent(this);
            return;
        }
        // Answer once the printers are ready
        pendingPrints.addElement(request);
        // Otherwise the request waits in pendingPrints, and this client registers as the print
        // listener so execute() runs once the printers are ready.
        printService.setListener(this);
    }
    
    /**
     * Forwards a load-URL request to helpers; url and frame are required, and a missing one
     * returns a fault through the catch below.
     */
    public void onWebserver(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params)
        {
            String url;
            String frame;
            
            try {
                url = params.getString("url");
                frame = params.getString("frame");
                String helperid = null;
                try {
                    helperid = params.getString("helperid");
                }
                catch (NoSuchParameterException ignored) { }
                // A missing or empty helper id broadcasts the message to every connected helper.
                if ((helperid == null) || (helperid.length() == 0)) {
                    // No helperid specified - send to any plug-in that will listen
                    EventLogger.logInfo(
                            "Loading " + url + " in " + frame + " of all TCC Helper plug-ins");
                    Enumeration helpers = getHelpers();
                    while (helpers.hasMoreElements()) {
                        HelperConnection plugin = (HelperConnection) helpers.nextElement();
                        EventLogger.logInfo(
                                "Loading " + url + " in " + frame + " of " + plugin);
                        // A send failure to one helper is printed and the loop moves on to the
                        // rest.
                        try {
                            // Send to UI
                            plugin.sendPacket(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Helperid was specified - find that plug-in and send to that one only
                    boolean success = false;
                    // getHelper() returns null for an unknown id, which leads to caching below.
                    HelperConnection helper = getHelper(helperid);
                    if (helper == null) {
                        success = false;
                    }
                    else {
                        EventLogger.logInfo("Loading " + url + " in " + frame + " of " + helper);
                        try {
                            helper.sendPacket(msg);
                            success = true;
                        }
                        catch (IOException ignored) {
                            success = false;
                        }
                    }
                    // An undeliverable event is cached rather than faulted, and it is replayed
                    // when a helper connects after the client has started.
                    if (!success) {
                        // Didn't find it, create cache entry instead		
                        if (eventCache == null) {
                            // Initialize cache
                            eventCache = new EventCache(16);
                        }
                        EventLogger.logInfo("Caching event for " + helperid + " intended to load " + url + " in frame " + frame);
                        eventCache.addWsEvent(params);	
                    }
                }
            }
            catch (NoSuchParameterException ex) {
                sendMissingParameter(dispatcher, msg, params, ex.getMessage());
            }
        }
    public void onLogout(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // A server logout shuts down the whole client through stop(); no reply is sent.
        stop();
    }
 
    public void onSetState(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // Ignored
    }   
        
    public void onGetState(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // Replies only when printstate is requested; any other get-state call gets no reply.
        if (params.hasParameter("printstate")) {
            // With no print service the reply is noprinter.
            String status = "noprinter";
            if (printService != null) {
                // Numeric print-service states map to names, e.g. 2 becomes printing, and any
                // value outside 0 to 8 becomes unknown.
                switch (printService.getState()) {
                case 0:
                    status = "initializing";
                    break;
                case 1:
                    status = "ready";
                    break;
                case 2:
                    status = "printing";
                    break;
                case 3:
                    status = "paused";
                    break;
                case 4:
                    status = "offline";
                    break;
                case 5:
                    status = "adminpaused";
                    break;
                case 6:
                    status = "admindisabled";
                    break;
                case 7:
                    status = "cannotprint";
                    break;
                case 8:
                    status = "lookuperror";
                    break;
                default:
                    status = "unknown";
                }
            }
            
            SoapReplyMessage response = new SoapReplyMessage(params);
            response.addString("value", status);
            dispatcher.sendResponse(msg, response, getConnectionCookie());
        }
    }   
    
    public void onRequestLaunch(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // A request-launch usually lacks session info, so dispatchLaunch() normally just stores it
        // for a matching do-launch.
        LaunchRequest launch = LaunchRequest
            .fromElement(dispatcher, msg, params);
        if (launch != null) {
            dispatchLaunch(dispatcher, msg, launch);
        }
        else {
            Log.error("Failed to make launch");
        }
    }
    
    public void onDoLaunch(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        LaunchRequest launch = null;
        try {
            // A requesttransactionid links this do-launch to an earlier request-launch; when it is
            // missing or unknown, the call is handled as a one-shot launch.
            String requesttransactionid = params
            .getString("requesttransactionid");
            Log.log(Log.DEBUG,
                "Received do-launch request with request transaction id "
                + requesttransactionid);
            launch =
                getLaunch(requesttransactionid);
        }
        catch (NoSuchParameterException ignored) {
        }
        if (launch != null) {
            Log.log(Log.DEBUG,
                "Received do-launch for a corresponding request-launch\n");
            // The stored launch takes the new ids, dispatcher and message, so replies go to this
            // do-launch.
            launch.captureTransactionId(params);
            launch.setDispatcher(dispatcher);
            launch.setMessage(msg);
        }
        else {
            Log.log(Log.DEBUG,
                "Received one-shot do-launch\n");
            launch = LaunchRequest
                .fromElement(dispatcher, msg, params);
        }
        if (launch != null) {
            // If this message's Message-Id differs from the stored key, dispatchLaunch() stores
            // the same launch under that id too.
            dispatchLaunch(dispatcher, msg, launch);
        }
        else {
            Log.error("Failed to make launch");
        }
    }
    
    /**
     * Cancelling only removes the entry from launches; a launch that has already started is not
     * stopped here.
     */
    public void onCancelLaunch(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        LaunchRequest launch = null;
        String transactionid = null;
        String aipelid = null;
        try {
            transactionid = params.getString("transactionid");
        }
        catch (NoSuchParameterException ignored) {
        }
        try {
            aipelid = params.getString("sessionid");
        }
        catch (NoSuchParameterException ignored) {
        }
        // With neither id the call is ignored, with no reply or fault.
        if ((transactionid == null)
            && (aipelid == null)) {
            // Do nothing
        }
        else {
            // At this point, at least one of the parameters is not null!
            String id = transactionid != null ? transactionid : aipelid;
            // The transaction id is tried first, then the session id.
            launch = findLaunch(transactionid, aipelid);            
            if (launch != null) {
                removeLaunch(launch);
                EventLogger.logInfo("Launch "
                    + id + " cancelled");
            }
            else {
                // Only the failure case gets a reply, a Client.CancelLaunch.NoLaunch fault.
                EventLogger.logWarning(
                    "Cannot cancel launch " + id + 
                    " - did not know about it");
                dispatcher.sendFault(msg, new SoapFault(
                    "Client.CancelLaunch.NoLaunch", "No launch " + id),
                    getConnectionCookie());
            }
        }
    }
    
    public void onPrint(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // Without a print service the request gets no reply; otherwise the print service replies
        // through the fallback listener.
        if (printService != null) {
            printService.onPrintRequest(
                new FallbackResponseListener(this, dispatcher), msg, params);            
        }
    }

    
    public void onDoPrint(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        if (printService != null) {
            // The print session gets the proxy credentials for the current proxy.
            printService.startPrintControl(params, getProxyAuth());
        }
    }
    
    public void onStartCdm(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // The response holds one drive element per entry, with its letter and type attributes; an
        // empty map gives an empty reply.
        SoapReplyMessage response = new SoapReplyMessage(params);
        Hashtable driveMap = getDriveMap();
        Enumeration deviceNames = driveMap.keys();
        while (deviceNames.hasMoreElements()) {
            String driveLetter = (String) deviceNames.nextElement();
            // Map values must be Integer, since each type is cast and then turned to text.
            Integer driveType = (Integer) driveMap
                        .get(driveLetter);
            Element drive = new ParentElement("drive");
            drive.putAttribute("letter", driveLetter);
            drive.putAttribute("type", driveType.toString());
            response.addElement(drive);
        }
        dispatcher.sendResponse(msg, response, getConnectionCookie());
    }   
    
    public void onDoCdm(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        if (deviceService != null) {
            // Starts a device session only if the device service exists; no reply is sent here.
            deviceService.startSession(params, getProxyAuth());
        }
    }
    
    public void onRestartData(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        try {
            // A successful load is answered with an empty reply; a missing parameter gets a fault.
            settings.load(params);
            dispatcher.sendResponse(msg, new SoapReplyMessage(params), getConnectionCookie());
        } catch (NoSuchParameterException ex) {
            sendMissingParameter(dispatcher, msg, params, ex.getMessage());
        }
    }
    
    public void onReconnectData(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        try {
            // The reply is sent before the new cookie is read.
            dispatcher.sendResponse(msg, new SoapReplyMessage(params), getConnectionCookie());
            
            String connectioncookie = params.getString("connectioncookie");
            // The new cookie goes through setCookie(), the same setter reconnect() uses.
            setCookie(connectioncookie);
            EventLogger.logInfo("Using new connection cookie "
                    + connectioncookie);
        }
        catch (NoSuchParameterException ex) {
            sendMissingParameter(dispatcher, msg, params, ex.getMessage());
        }
    }
    
    /**
     * Sends the stored restart URL to the helper named in the restart data, with this client's
     * port, IP and the server's connection token.
     */
    public void onRestartEvent(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // First, find the correct helper window
        String helperid = settings.getHelperId();
        // No helper with that id gets a Client.RestartEvent.NoHelperConnection fault.
        HelperConnection plugin = getHelper(helperid);
        if (plugin == null) {
            SoapFault fault = new SoapFault();
            fault.setFaultCode(
                "Client.RestartEvent.NoHelperConnection");
            fault.setFaultString(
                "No browser connection " + helperid);
            dispatcher.sendFault(msg, fault, getConnectionCookie());
        } else {
            String connectiontoken;
            try {
                String url = settings.getUrl();
                connectiontoken = params.getString("connectiontoken");
                String finalurl = null;
                // When no URL was stored, nothing is sent and no reply is made.
                if (url != null) {
                    StringBuffer finalurlsv = new StringBuffer(url);
                    if (url.startsWith("javascript:")) {
                        finalurlsv.append('(');
                        finalurlsv.append(getListeningPort());
                        finalurlsv.append(", \"");
                        finalurlsv.append(clientIp == null ? "" : clientIp);
                        finalurlsv.append("\", \"");
                        finalurlsv.append(connectiontoken);
                        finalurlsv.append("\");");
                    }
                    else {
                        finalurlsv.append(url.indexOf('?') < 0 ? '?' : '&');
                        finalurlsv.append("soport=");
                        finalurlsv.append(getListeningPort());
                        finalurlsv.append("&connectiontoken=");
                        finalurlsv.append(connectiontoken);
                        if (clientIp != null) {
                            finalurlsv.append("&clientip=");
                            finalurlsv.append(clientIp);
                        }
                    }
                    finalurl = finalurlsv.toString();
                    EventLogger.logInfo(
                            "Restart URL is " + finalurl);
                    try {
                        plugin.sendLaunch(finalurl,
                                settings.getFrame());
                        // Restart data is cleared only after a successful send, so a failed send
                        // leaves it in place.
                        settings.clear();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (NoSuchParameterException ex) {
                sendMissingParameter(dispatcher, msg, params, ex.getMessage());
            }
        }
    }
    
    /**
     * Applies a new host, port, cookie and security level, sets RECONNECTING, then drops the
     * current link; onSessionChanged() sees RECONNECTING and reconnects with these values.
     */
    public void onSecurity(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        try {
            // Get parameters and set them in the secureapplet
            setServer(params.getString("host"));
            setPort(params.getInt("port"));
            setConnectionCookie(params.getString("connectioncookie"));

            // Parameters are applied one by one, so a missing later one leaves the earlier ones
            // already set and the link not dropped.
            setSecurity(params.getString("level"));
            
            // Route sockets for the new security level
            applyRouteMode();
            
            // Change state
            state = STATE_RECONNECTING;
            
            // Stop existing connection
            serverConnection.disconnect();
            serverConnection = null;            
        }
        catch (NoSuchParameterException ex) {
            sendMissingParameter(dispatcher, msg, params, ex.getMessage());
        }
    }
    
    public void onUserInfo(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        // Extract the host, short, and long names.
        String name;
        try {
            // Each name is optional on its own, and an empty value keeps the previous one; no
            // reply is sent.
            name = params.getString("shortname");
            EventLogger.logInfo(
                    "Received short name " + name);
            if ((name != null) && (name.length() != 0)) {
                clientInfo.setShortName(name);
            }
        }
        catch (NoSuchParameterException ignored) {
        }
        
        try {
            name = params.getString("fullname");
            EventLogger.logInfo(
                    "Received full name " + name);
            if ((name != null) && (name.length() != 0)) {
                clientInfo.setFullName(name);
            }
        }
        catch (NoSuchParameterException ignored) {
        }
        
        try {
            name = params.getString("host");
            EventLogger.logInfo(
                    "Received host name " + name);
            if ((name != null) && (name.length() != 0)) {
                clientInfo.setHostName(name);
            }
        }
        catch (NoSuchParameterException ignored) {
        }
    }
    
    public void onKeepAlive(LaunchDispatcher dispatcher, SoapPostRequest msg, SoapMethodCall params) {
        try {
            // The timeout arrives in seconds and becomes milliseconds through a long multiply,
            // e.g. 30 gives 30000.
            int seconds = params.getInt("timeout");
            // The new task replaces the stored reference; onSessionChanged() cancels whichever one
            // is stored then.
            requestTimer = new KeepAliveTask(dispatcher, msg, params, 1000L * seconds);
        }
        catch (NoSuchParameterException ex) {
            sendMissingParameter(dispatcher, msg, params, ex.getMessage());
        }
    }

    /**
     * Called back by the print service after onClientCapabilities() registered this client, once
     * the printers are ready.
     */
    public void execute() {
        // The index advances only when nothing is removed, because removeElementAt() shifts later
        // elements down into slot i.
        for (int i = 0; i < pendingPrints.size();) {
            Object object = pendingPrints.elementAt(i);
            if (object instanceof JobCallback) {
                JobCallback listener = (JobCallback) object;
                listener.onJobEvent(this);
                pendingPrints.removeElementAt(i);
            }
            else {
                i++;
            }
        }
        // Deregisters so the print service stops calling back until another request is queued.
        printService.setListener(null);
    }
    
    public String getStatus() {
        if (printService != null) {
            return printService.getStatus();
        }
        else {
            return null;
        }
    }
    
    public PrintControl getPrintService() {
        return printService;
    }
    
    public void run() {
        try {
            // Only an idle client starts the listener; the server connection waits until the first
            // helper connects.
            if (state == STATE_IDLE) {
                EventLogger.logInfo("Secure Global Desktop Client started");
                startListener();
            } else {
                EventLogger.logWarning("Secure Global Desktop Client already started");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }

    public void onSessionOpened(ServerConnection connection) {
        EventLogger.logInfo("Connected to " + getServer()
            + ":" + getPort());


        // The connection is stored before sendInit(), which sends through serverConnection.
        state = STATE_CONNECTED;
        serverConnection = connection;
        try {
            // An I/O failure sending init is only printed; state stays CONNECTED.
            sendInit();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached when the server cannot be reached; the user sees an error and the client shuts down.
     */
    public void onSessionClosed(ServerConnection connection) {
        String server = getServer();
        int port = getPort();
        EventLogger.logError("Could not connect to " 
            + server + ":" + port);
        ErrorDialog.showError(resources, "E2_CannotConnectToServer", new Object [] {server, Integer.toString(port)});
        // Resetting to IDLE first makes stop() run its full shutdown even if the state was
        // STOPPING or STOPPED.
        state = STATE_IDLE;
        stop();
    }

    public void onSessionChanged (ServerConnection connection) {
        // The keep-alive timer belongs to the old link, so it is cancelled before anything else.
        if (requestTimer != null) {
            TimerThread timer = requestTimer;
            requestTimer = null;
            timer.cancel();
        }
        serverConnection = null; 

        // Only CONNECTED and RECONNECTING act here; a drop while STARTING, for example during a
        // reconnect attempt, IDLE, STOPPING or STOPPED changes nothing.
        switch (state) {
            case STATE_CONNECTED:
                // Valid ID - we have a broken connection.
                // Try to reconnect
                switch (reconnectMode) {
                    // RECONNECT_NEVER shuts down; ASK prompts the user; any other mode reconnects
                    // at once.
                    case RECONNECT_NEVER:
                        EventLogger.logWarning(
                                "Server connection went away.  Will NOT attempt a reconnect");
                        stop();
                        break;
                    case RECONNECT_ASK:
                        EventLogger.logWarning(
                                "Server connection went away. Will prompt to determine whether to reconnect");
                        promptReconnect();
                        break;
                    default:
                        EventLogger.logWarning(
                                "Server connection went away.  Will attempt a reconnect");                
                        reconnect();
                        break;
                }
                break;
                    
            case STATE_RECONNECTING:
                // We are switching from a non-SSL to an SSL
                // connection or vice versa - log this and
                // connect again
                EventLogger.logInfo("Changing security level to "
                        + (isSsl() ? "ssl" : "std")
                        + " and connection to " + getServer() + ":" + getPort());
                // A full connect again, which restarts services and reapplies the route mode for
                // the new security level.
                connectToServer();
                break;                     
                    
            default:
                // Move along.
                break;
        }
    }

    // Synchronized: helpers of one page init at once, and only the first may connect to the server.
    public synchronized void onConnectionOpened(HelperConnection connection, SoapPostRequest msg, SoapMethodCall params) {
        // Helpers without an id still run the steps below but are not stored.
        if (connection.getHelperId() != null) {
            helpers.put(connection.getHelperId(), connection);            
            EventLogger.logInfo(connection + " has connected to the TCC");
        }
        
        // The first helper supplies the client parameters; later helpers can only change the
        // connection cookie.
        if (state == STATE_IDLE) {
            // If no parameters have been read, read
            // them from the client
            readParams(params);
        } else {
            // Look for new connectioncookie parameter
            try {
                setConnectionCookie(
                    params.getString("connectioncookie"));
            } catch (NoSuchParameterException e) {
            }
        }
        
        // Codebase and base route are taken from the first helper that supplies them and are not
        // changed afterwards.
        if (codeBase == null) {
            try {
                codeBase = new URL(params.getString("codebase"));
            }
            catch (NoSuchParameterException ignored) {
            }
            catch (MalformedURLException ex) {
                Log.exception(ex);
            }
        }
        
        if (getPortFile() != null) {
            try {
                // Once the helper reports that it was told the port, the port file is deleted; the
                // file is cleared only if the delete succeeds.
                if (params.getBoolean("toldlisteningport")) {
                    // We have been asked to delete the listening port file.
                    // Enable file access where a privilege method is available
                    Method enableMethod =
                        AwtHelper.getEnablePrivilegeMethod();
                    if (enableMethod != null) {
                        try {
                            enableMethod.invoke(null, new Object[] {"UniversalFileAccess"}); } catch (Exception e) { }
                    }
        
                    // Delete the listening port file
                    if (getPortFile().delete()) {
                        Log.debug("Deleted listening port file");
                        setPortFile(null);
                    }
                    else {
                        Log.error(
                                "Couldn't delete listening port file");
                    }
                }
            }
            catch (NoSuchParameterException ignored) {
            }
        }
        
        // The base route is registered with RoutedSocket together with the codebase.
        if (baseRoute == null) {
            try {
                baseRoute = params.getString("baseroute");
                RoutedSocket.registerBaseRoute(codeBase, baseRoute);
            }
            catch (NoSuchParameterException ignored) {
            }
        }
        
        // Only the first helper triggers connectToServer(), which sets STARTING, and this method
        // is synchronized, so later helpers fall to the else branch.
        if (state == STATE_IDLE) {
            logParameters();
            connectToServer();
        }
        else {
            // Flush any pending callbacks for this plugin
            if (eventCache != null) {
                // Web-server events cached for this helper are replayed now that it is present.
                eventCache.fireFor(connection);
            }                
        }
    }

	/**
	 * A helper reports it is ready; its request id is the key dispatchLaunch() stored the launch
	 * under.
	 */
	public void onLaunchReady(HelperConnection conn, SoapPostRequest message, SoapMethodCall params) {
        EventLogger.logInfo("Received launch ready from " + conn + " with helperrequestid " + conn.getRequestId());
        
        // Get the launch request associated with the plugin
        LaunchRequest request = getLaunch(conn.getRequestId());
        // If the server's launch has not arrived yet, dispatchLaunch() starts it later when it
        // finds this helper connected.
        if (request == null) {
            // Request not available yet - wait for result from original request
            EventLogger.logInfo("Waiting for launch request from server");
            return;
        }
        else if (request instanceof HelperLaunch) {
            // Go ahead and send the launch as originally requested
            launchInPlace((HelperLaunch) request, conn);
        }
    }

    /**
     * Handled as termination of the launch this helper asked for: it is removed, and any launch
     * waiting on it resumes.
     */
    public void onLaunchDone(HelperConnection conn,
        SoapPostRequest message, SoapMethodCall params) {
        // helperLaunchTerminated has no parameters: the launch is the one this helper asked for.
        onPropertyRemoved(conn.getRequestId());
    }
    
    public void onRequestResult(
        HelperConnection source, HttpResponse response, SoapResponse result) {
        try {
            // The response's Message-Id names the launch whose result this is.
            String aipelId = response.getHeader("Message-Id");
            Node body = result.getReturnValue();
            // Success defaults to false when there is no body, no success element, or one that is
            // not a ParentElement.
            Element successElement = (body == null) ? null : body.findElement("success");
            boolean success = false;
            if ((successElement != null) && (successElement instanceof ParentElement)) {
                success = new SoapBoolean((ParentElement) successElement).getBooleanValue();
            }
            // The launch only has its result logged; it stays in launches until it terminates.
            onPropertySet(aipelId, success);
        }
        catch (Exception ex) {
            Log.logException(
                    "Caught the following while processing " + "doLaunchResponse", ex);
        }
    }
    
    /**
     * Blocks the helper's handling thread until the related launch terminates, then replies to the
     * helper.
     */
    public void onAgedPasswordRequest(HelperConnection plugin,
            SoapPostRequest msg, SoapMethodCall params) {
        try {
            // The launch is found by the helper's id among in-place launches; without one the wait
            // is skipped but the reply is still sent.
            HelperLaunch launch = findLaunchForHelper(plugin);
            if (launch == null) {
                Log.error(
                        "Can't start aged-password handler:  no launch for " + plugin);
            }
            else {
                waitForAgedPassword(launch);
            }
            // Now send the reply back to the helper
            // Use the same packet for now
            SoapResponse response = new SoapReplyMessage(params);
            // The reply reuses the incoming message as the HTTP request it answers.
            plugin.sendPacket(new HttpResponse(msg, response.toElement()));
        }
        catch (NoSuchParameterException ignored) {
        }
        catch (IOException ex) {
            EventLogger.logError(
                    "I/O exception while sending aged-password reply to helper");
        }
        
    }
    
    public void onDisconnect(HelperConnection connection) {
        EventLogger.logInfo(connection + " has disconnected from the TCC");
        if (connection.getHelperId() != null) {
            // Only the helper entry is dropped; launches tied to this helper stay in launches.
            helpers.remove(connection.getHelperId());
        }
    }

    public void onConnection(ConnectionListener listener,
        Socket connection) {
        EventLogger.logInfo("Accepted a new connection");
        try {
            // Each accepted socket gets its own HelperConnection on its own thread; if
            // construction fails, the error is logged and the socket is left alone.
            HelperConnection helper = new HelperConnection(this, connection);
            new Thread(helper, "Helper connection").start();
        }
        catch (IOException ex) {
            EventLogger.logError("Can't start a TCC Helper");
            // Ignore
        }
    }

    public void onExit(Toolbar toolbar) {
        // The listener is removed first, then the client stops.
        toolbar.removeListener(this);
        stop();
    }
    
    public void onShowLog(Toolbar toolbar) {
        EventLogger.showLogWindow(resources);
    }

    public void onShowConnectionInfo(Toolbar toolbar) {
        // An earlier window is disposed, so at most one info window stays open.
        if (connectionInfoWindow != null) {
            connectionInfoWindow.dispose();
        }
        // Each open builds the window afresh from the current client state at a fixed 480x360.
        connectionInfoWindow = new ConnectionInfoFrame(getResources());
        connectionInfoWindow.populate(this);
        connectionInfoWindow.setSize(480, 360);            
        connectionInfoWindow.show();
    }
    
    public void onShowOptions(Toolbar toolbar) {
        // Like the info window, a previous options window is disposed before a new one is shown.
        if (optionsWindow != null) {
            optionsWindow.dispose();
        }
        optionsWindow = new OptionsFrame(resources);
        optionsWindow.show();
    }

    /**
     * Logs whether the launch with the given id succeeded.
     */
    public void onPropertySet(String aipelId, boolean success) {
        if (aipelId != null) {
            LaunchRequest request = getLaunch(aipelId);
            if (request != null) {
                if (success) {
                    EventLogger.logInfo("Launch "
                            + request.getAppName()
                            + " succeeded");
                }
                else {
                    EventLogger.logError("Launch "
                            + request.getAppName()
                            + " failed");
                }
            }
            else {
                Log.log(LOG_LEVEL_ERROR,
                        "Don't know about launch " + aipelId);
            }
        }
        else {
            Log.log(LOG_LEVEL_ERROR,
                    "onPropertySet(null)");
        }
    }
    
    public void onPropertyRemoved(String aipelId) {
        if (aipelId != null) {
            LaunchRequest request = getLaunch(aipelId);
            if (request != null) {
                // A launch with an original id was started on behalf of another launch; that one
                // may be blocked in waitForAgedPassword() and is woken here.
                String originalId = request.getOriginalId();
                if (originalId != null) {
                    LaunchRequest launch = getLaunch(originalId);
                    if (launch != null) {
                        EventLogger.logInfo("Launch "
                                + request.getAppName()
                                + " has terminated.  Resuming launch of "
                                + launch.getAppName());
                        
                        // Now resume original launch.
                        synchronized (launch) {
                            // notifyAll() needs the launch's monitor, the same one
                            // waitForAgedPassword() waits on.
                            launch.notifyAll();
                        }
                    }
                    else {
                        EventLogger.logError("Launch "
                                + request.getAppName()
                                + " has terminated.  Can't resume launch "
                                + originalId);
                    }
                    
                }
                else {
                    EventLogger.logInfo("Launch "
                            + request.getAppName()
                            + " has terminated");
                }
                
                // Remove the request
                removeLaunch(request);
            }
            else {
                Log.log(LOG_LEVEL_ERROR,
                        "Don't know about launch " + aipelId);
            }
        }
        else {
            Log.log(LOG_LEVEL_ERROR,
                    "onPropertyRemoved(null)");
        }
    }
    
    /**
     * Blocks the caller in waitForAgedPassword() until the launch is woken by a termination.
     */
    public void onPropertyRequested(String aipelId) {
        if (aipelId != null) {
            LaunchRequest request = getLaunch(aipelId);
            if (request != null) { 
                waitForAgedPassword(request);
            }
            else {
                Log.error(
                        "Don't know about launch " + aipelId);
            }
        }
        else {
            Log.error(
                    "Can't request aged-password handler: no request ID");
        }
    }

    /**
     * Gives code in this package a way to call the private reconnect(), which keeps its own checks
     * against stopping.
     */
    static void reconnectNow(TccClient owner) {
        owner.reconnect();
    }
}
