/*
 * Runs a session launch on a thread of its own and drives a details dialog that shows progress and
 * errors. start() creates the thread, and run() takes one of three paths. In the helper plugin
 * path a display engine is started, and the thread waits on monitor until onDoLaunch fills
 * sessionParams from a SOAP call. In the out-of-place path the values come from the applet's own
 * parameters. Otherwise launchSession fetches them through frameHolder.getValues(). Every path
 * collects parameters into sessionData's property table, connects through AipProtocolThread in
 * connectToServer, and hands the socket to the subclass's connectSocket. Numeric session states
 * held in sessionData decide timers, teardown and the value getEmulatorState reports.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.applet3.AppletHost;
import com.lorranix.tta.client.applet3.AppletInitializer;
import com.lorranix.tta.client.bootstrap.LaunchSettings;
import com.lorranix.tta.client.bootstrap.ProxyConfig;
import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.StageTimer;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.applet.print.OutOfPlaceLaunch;
import com.lorranix.tta.client.applet.print.PropertyListener;
import com.lorranix.tta.client.applet.print.TccClient;
import com.lorranix.tta.client.tcc.helper.HelperListener;
import com.lorranix.tta.client.tcc.helper.TccHelper;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses supply the protocol name, the mode switch, the work done on the connected socket and
 * the end-of-session hook. This class implements the timer, helper and property callbacks itself,
 * so one instance can act as its own listener.
 */
public abstract class SessionApplet extends LoginApplet
    implements Runnable, SessionContext, TimerCallback, AppletInitializer,
    LaunchCallbacks, HelperListener, PropertyListener {

    public static final String clientClassName = "com.lorranix.tta.client.gF.a";
    public static final String serverClassName = "com.lorranix.tta.client.oF.a";

    // Definitions of state values
    public static final int STATE_INITIAL = 0;
    /**
     * These public codes are what getEmulatorState and getState return, mapped from the bit-valued
     * internal session states.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Compared case-insensitively with the Security parameter in connectToServer: a match selects
     * route mode 3, anything else selects 1.
     */
    private static final String SSL_SECURITY = "SSL";

    /**
     * Resolved against the document base by showTerminationDoc and cleared after a successful
     * show, so the document opens at most once per setting.
     */
    protected String terminationUrl;
    private String terminationFrame;

    /**
     * Supplies the dialog's parent frame, the server session values and dispose(). It is never
     * assigned in this class, so it must be set before run() reaches launchSession or
     * launchDirect.
     */
    protected LaunchCallbacks frameHolder;

    // Internal states
    static protected final int STATE_ACTIVE = 1;
    static protected final int STATE_WAITING = 2;

    /**
     * 30 000 ms. stop() arms timeoutTimer with this for a state-32 session whose scottasuspend
     * property is never.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    // Parameter names
    public static final String APPLICATION_SERVER_PARAM = "ApplicationServer";
    public static final String CONNECTION_METHOD_PARAM = "ConnectionMethod";
    public static final String APPLICATION_PARAM = "Application";
    public static final String LOGIN_SCRIPT_PARAM = "LoginScript";
    public static final String ARGUMENTS_PARAM = "Arguments";
    public static final String ENVIRONMENT_PARAM = "Environment";
    public static final String USERNAME_PARAM = "Username";
    public static final String PASSWORD_PARAM = "Password";
    public static final String RESUMABLE_PARAM = "Resumable";
    public static final String OBJECT_XFN_PARAM = "Objectxfn";
    public static final String FOREGROUND_COLOR_PARAM = "ForegroundColor";
    public static final String BACKGROUND_COLOR_PARAM = "BackgroundColor";
    public static final String PROMPT_FOR_AUTH_PARAM = "PromptForAuth";
    public static final String SECURITY_PARAM = "Security";
    public static final String DEBUG_DELAY_RECONNECT_PARAM = "DebugDelayReconnect";
    public static final String DEBUG_TIMINGS_PARAM = "DebugTimings";
    public static final String TRY_LOCAL_X_PARAM = "TryLocalX";
    /**
     * buildLaunchParams copies this parameter into the session properties unchanged when it is
     * present.
     */
    public static final String LAUNCH_SPECIAL_KEY = "scottalaunchspecial";

    protected static final String TERMINATION_URL_PARAM = "TerminationURL";
    protected static final String TERMINATION_FRAME_PARAM = "TerminationFrame";
    /**
     * buildLaunchParams stores Boolean true under this key on every call.
     */
    public static final String REQUIRES_DISPLAY_ENGINE_PARAM = "RequiresDisplayEngine";

    /**
     * Matched case-insensitively against the scottasuspend session property in stop().
     */
    private static final String NEVER_VALUE = "never";
    /**
     * Static, so it counts instances across the whole class loader: incremented in the constructor
     * and decremented in destroy().
     */
    private static int liveInstanceCount = 0;

    // store AIP/L parameters etc in a persistent fashion.
    protected SessionState sessionData;
    /**
     * Captured from the superclass code base when a launch starts. The overriding getCodeBase
     * returns this field, so it is null until a launch path has set it.
     */
    protected URL codeBase;
    protected int appletHeight;
    protected int appletWidth;
    /**
     * Created once in start(). It is never reset to null after the constructor, so later start()
     * calls do not create a second thread.
     */
    private Thread sessionThread;
    /**
     * Taken from the AipProtocolThread in connectToServer's finally block, even when the
     * connection fails; closeConnection closes it and clears it.
     */
    private Socket socket;
    /**
     * Armed by stop(), and cancelled by start(), destroy() or its own firing.
     */
    private TimerThread timeoutTimer;
    /**
     * Started in launchSession with the server's show-after delay. If it fires first, onTimerFired
     * disposes the frame holder; removeTimer cancels it once the launch connects or fails.
     */
    private TimerThread launchTimer;
    /**
     * Session values from the server, the applet tag or a SOAP launch call. connectToServer hands
     * them to AipProtocolThread and reads transactionid from them.
     */
    private Hashtable sessionParams;
    private DetailsDialog dialog;
    protected Transport transport;
    private boolean pending;
    /**
     * Set from PromptForAuth in applyParameters and passed to AsadLauncher.launch by getValues.
     */
    private boolean promptForAuth;
    /**
     * Set through initialize(). When present, its transport is reused, no end-of-session label is
     * added, and releaseResources may terminate it.
     */
    protected AppletHost displayHost;
    /**
     * Positive width and height set through initialize take precedence over the scottaappletwidth
     * and scottaappletheight parameters in buildLaunchParams.
     */
    protected int displayWidth;
    protected int displayHeight;
    /**
     * Seconds to sleep after the server finds the session, taken from DebugDelayReconnect; 0 skips
     * the delay.
     */
    protected int reconnectDelaySecs;
    protected boolean debugTimings;
    protected StageTimer logger; // common logging
    // The ASAD port; the out-of-place modes take it from scottasessionport.
    protected int port;

    /**
     * Reads a static flag shared by every instance. It starts true, and only startDisplayEngine
     * and prepareSharedSession clear it.
     */
    public static boolean isDirectMode() {
        return directMode;
    }

    public static void setAutoLaunch(boolean auto) {
        autoLaunch = auto;
    }

    // Message strings
    protected Object messageArgs[];
    private String launchStartText;
    /**
     * Shown by startSession while the authentication dialog is pending. Only launchSession sets
     * it.
     */
    private String waitingText;
    /**
     * Set true by destroy(); nothing in this class sets it back.
     */
    protected boolean destroyed = false;

    protected abstract String getProtocolName();

    /**
     * Called with 2 when the stop() timeout fires; the meaning of the mode value belongs to
     * subclasses.
     */
    protected abstract boolean applyMode(int mode);

    /**
     * Receives the socket after connectToServer succeeds. A LaunchException thrown here goes
     * through the same error handling as a failed connection.
     */
    protected abstract void connectSocket(Socket s)
	throws LaunchException;

    /**
     * Called from the finally block of both launch paths when there is no displayHost, before the
     * end-of-session label is added.
     */
    protected abstract void onSessionEnded();

    private static boolean autoLaunch = true;
    /**
     * Static, so once one instance's indirect path clears it, every later connectToServer in the
     * class loader does the callback and route-mode setup.
     */
    private static boolean directMode = true;
    /**
     * Either this applet (helper plugin path) or the shared TccClient (out-of-place path). When
     * set, connectToServer reports the transaction id to it, and launchDirect reports its removal
     * at the end.
     */
    private PropertyListener sessionCallback;

    /**
     * Guards notified and responded. The session thread waits on it for onDoLaunch, and
     * onPropertyRequested waits on it for handleResponse.
     */
    private Object monitor = new Object();
    /**
     * Never reset, so run() waits for a launch call at most once per instance.
     */
    private boolean notified = false;
    /**
     * Cleared before each aged-password request and set by handleResponse.
     */
    private boolean responded = false;

    /**
     * The body is empty, so the close failure text passed in by closeConnection is discarded.
     */
    protected final void debugTrace(String message) {
    }

    /**
     * Read from the Security parameter only in launchDirect; on the launchSession path it stays
     * null.
     */
    private String securityMode;
    /*
     * Create a new instance of SessionApplet.
     */
    public SessionApplet() {
        super();
        // Paired with the decrement in destroy().
        liveInstanceCount++;
        this.messageArgs = new Object[3];
        // shared logger instance
        logger = StageTimer.getInstance();
        logger.addMarkedStage("Loading applet");
        sessionData = new SessionState();
        sessionThread = null;
        codeBase = null;
        timeoutTimer = null;
        sessionParams = null;
        promptForAuth = false;
        reconnectDelaySecs = 0;
        debugTimings = false;
        // No layout manager until a launch path ends without a display host and switches to a
        // FlowLayout for the closing label.
        setLayout(null);
    }

    /*
     * Initializes the applet.
     */
    public void init() {
        try {
            super.init();
            // asadPort comes from the superclass and is read after super.init() has run; an
            // exception anywhere in init is printed, and init still returns normally.
            port = asadPort;
            appletHeight = getSize().height;
            appletWidth = getSize().width;

            /* Disable focus traversal keys */
            AwtHelper.disableFocusTraversalKeys((Container) this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Cancel any pending timeout and start the session thread.
     */
    public void start() {
        super.start();
        // Cancelling first means that returning to the page before the 30 s timer fires keeps
        // applyMode(2) from being called.
        cancelTimer();
        // Only one session thread per instance, because the field is never cleared.
        if (sessionThread == null) {
            sessionThread = new Thread(this, "Session");
            sessionThread.start();
        }
    }

    /*
     * Called when we are not on the session page any more.
     */
    public void stop() {
        // Only a state-32 session with scottasuspend set to never gets the 30 s timer; in every
        // other state stop() arms nothing.
        if ((sessionData.getState() == 32)
            && NEVER_VALUE.equalsIgnoreCase((String) sessionData.getSessionProperties().get("scottasuspend"))) {
            // When this timer calls back onTimerFired, the timer is cancelled and the session is
            // switched with applyMode(2).
            timeoutTimer = new TimerThread(this, TIMEOUT_MS, false);
        }
        super.stop();
        // The helper display engine is shut down and dropped on every stop, whatever the session
        // state.
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
    }

    public void update(Graphics g) {
        // Paints directly, without the background clear that the default AWT update does first.
        paint(g);
    }

    /*
     * Retrieve the current session state value.
     */
    protected final int getSessionState() {
        return sessionData.getState();
    }

    /*
     * Set the current session state value.
     */
    protected final void setSessionState(int val) {
        sessionData.setState(val);
    }

    /*
     * Cancel the timeout timer.
     */
    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer = timeoutTimer.cancel();
        }
    }

    /*
     * Tell the applet that we are about to be destroyed.
     */
    public void destroy() {
        liveInstanceCount--;
        cancelTimer();
        destroyed = true;
        super.destroy();
    }

    @Override
    public void run() {

	// waitForProxy comes from the superclass; when it returns true the thread ends without
	// launching.
	if (waitForProxy()) {
	    return;
	}

        // Helper plugin path: onDoLaunch fills sessionParams and sets notified before launchDirect
        // can run here.
        if (TccHelper.isTccApplet(this)) {
            try {
		// we need to get the display engine up and running
		startDisplayEngine();
                // wait for new session message
                synchronized(monitor) {
                    // The loop guards against spurious wakeups. Interrupts are swallowed, so only
                    // onDoLaunch releases this wait.
                    while (!notified) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // start the actual launch
                launchDirect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Out-of-place path: the session values come straight from this applet's own parameters,
        // and the shared TccClient is the callback.
        if (OutOfPlaceLaunch.isOutOfPlace(this)) {
            try {
                // go initialize the out of place launch
                prepareSharedSession();
                // read and store the parameter values passed to the applet
                loadAppletParams(this);
                // get on with the launch
                launchDirect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // not indirect, continue normal processing.
        launchSession();
    }

    /*
     * The threaded method that launches the session from the applet
     * parameters.
     */
    private void launchSession() {
        // Expands the details on error unless the server's launch settings turn that off.
        boolean showErrors = true;

        logger.addMarkedStage("Launch thread running");
        try {
            // Get a copy of the code base URL to a persistent location
            codeBase = super.getCodeBase();
            sessionData.setPort(port);
            // Reuse the host's transport if there is one; a null result still falls through to
            // createTransport.
            if (displayHost != null) {
                // reuse the sessions transport
                transport = (Transport)displayHost.getTransportObject();
            }
            if (transport == null) {
                transport = createTransport(null);
            }
            waitForScript();
            // Request the UniversalTopLevelWindow privilege where available
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m != null) {
                try {
                    m.invoke(null, "UniversalTopLevelWindow");
                } catch (Exception err) {
                    // ignore - can not set this permission
                }
            }
            // The dialog must exist before configure and appendStatusDetail run, because both
            // write to it without a null check.
            dialog = new DetailsDialog(frameHolder.getFrame(), codeBase,
                transport, this, Messages.getMessage("I0_TtlDialog"));

            LaunchSettings ls = null;
            if (transport != null) {
                ls = transport.getSessionInfo();
            }

            // get on with the launch
            if (port <= 0) {
                messageArgs[0] = Integer.toString(port);
                String status = Messages.getMessage("E1_BadPort", messageArgs);
                throw new LaunchException(status);
            }

            sessionData.setApplicationPath(getHostName());
            // The host is cleared here; buildLaunchParams sets it again from ApplicationServer or
            // scottahosts.
            sessionData.setHost("");
            sessionData.setState(0);
            applyParameters();
            buildLaunchParams();

            String[] titleArgs = {getSessionDisplayName()};
            dialog.setTitle(Messages.getMessage("I1_TimerDialogTitle", titleArgs));

            this.launchStartText = Messages.getMessage("I0_LaunchStart");
            this.waitingText = Messages.getMessage("I0_Waiting");

            // Puts the session in state 1 with the launch-start text, passing 90000 as the dialog
            // timeout.
            configure("", 1, this.launchStartText, 90000, 1, 1, 10);
            // check whether to show the dialog for this launch
            int showAfter = 0;
            // Without server launch settings, showAfter stays 0, so the frame holder is disposed
            // at once and errors expand the details.
            if (ls != null) {
                showAfter = ls.getShowLaunchDialogAfter();
                showErrors = ls.isLaunchDetailsShowOnError();
            }
            // Decide whether we should show the login fields or not
            if (this.getParameter("LoginGUIMask") == null) {
                this.setLoginGUIMask(7);
            }
            // Enable the login fields for the applet as required.
            attachTransport(transport);

            // For example, a show-after of 5 starts a 5000 ms launchTimer; 0 or less disposes the
            // frame holder immediately.
            if (showAfter > 0) {
                // launch timer is started
                launchTimer = new TimerThread(this, showAfter * 1000, false);
            } else {
                frameHolder.dispose();
            }
            setSessionState(0);
            // Ask the AS/AD server for a free port
            logger.addMarkedStage("Start ASAD launch");
            appendStatusDetail(Messages.getMessage("I0_FindSession"));
            // Fetches session values from the server on this thread. A failure arrives as a
            // LaunchException and is handled below.
            sessionParams = frameHolder.getValues();
            appendStatusDetail(Messages.getMessage("I0_FoundSession"));
            logger.addMarkedStage("End ASAD launch");
            // debug option to delay reconnect after session is found on server
            if (this.reconnectDelaySecs > 0) {
                appendStatusDetail("Delaying reconnect by " + this.reconnectDelaySecs + "s");
                try {
                    // An interrupt just cuts the delay short.
                    Thread.currentThread().sleep(this.reconnectDelaySecs * 1000);
                } catch (InterruptedException e) {
                    // ignore - we were awoken
                }
            }

            /* Attempting to establish connection to server.. */
            logger.addMarkedStage("Start AIP/L launch");
            appendStatusDetail(Messages.getMessage("I0_Connecting"));
            connectToServer();
            appendStatusDetail(Messages.getMessage("I0_Connected"));
            logger.addMarkedStage("End AIP/L launch");
            // Waiters on the transport are released here after success, and again in the catch
            // block when a LaunchException occurs.
            transport.notifyWaiters(new String("No name"));

            // invoke the remainder of the startup calls
            connectSocket(socket);
	
        } catch (LaunchException e) {
            transport.notifyWaiters(new String("No name"));
            // 32768 is the failed state. releaseResources treats it as terminable, and
            // getEmulatorState reports it as paused.
            setSessionState(32768);
            removeTimer();
            if (dialog != null) {
                // A result of 2 is left alone; any other result disposes the frame holder and
                // switches the dialog to close-only.
                int result = dialog.getResult();
                if (result != 2) {
                    // clean up after yourself
                    frameHolder.dispose();
                    abortDialog();
                }
                if (showErrors && (dialog.getResult() != 2)) {
                    dialog.expandDetails();
                }
            }
            String status;
            // Only the first line goes into the status. For example, "Refused\nport 80" becomes
            // "Refused", while the full text goes to the details. A newline at index 0 keeps the
            // whole message.
            int cr = e.getMessage().indexOf('\n');
            if (cr > 0) {
                messageArgs[0] = e.getMessage().substring(0, cr);
            } else {
                messageArgs[0] = e.getMessage();
            }
            // A user cancellation shows the bare first line instead of the I1_Error wrapper.
            if (e instanceof UserCancelException) {
                status = (String)messageArgs[0];
            } else {
                status = Messages.getMessage("I1_Error", messageArgs);
            }
            Messages.logLine(status);
            if (dialog != null) {
                appendStatusDetail(e.getMessage());
                dialog.setMessage(status);
            }
            closeConnection();

        } finally {
            // don't remove the results dialog - it may get used after session ends
            if (dialog != null) {
                // While the dialog is still showing, this thread waits for the user before
                // releasing it.
                if (dialog.isShowing()) {
                    dialog.awaitResult();
                }
                dialog.release();
            }
            // Without a display host the applet cannot launch again, so it finishes by showing a
            // label; a hosted applet leaves its area as it is.
            if (displayHost == null) {
                onSessionEnded();
                // cannot launch again
                Component label = new Label(Messages.getMessage("I0_SessionEnd"));

                setLayout(new FlowLayout(FlowLayout.LEFT));
                label.setLocation(0, 0);
                add(label);
                invalidate();
                validate();
            }
        }
    }

    protected void closeConnection() {
        try {
            // If close throws, the clearing assignment is skipped and the field keeps the old
            // socket.
            if (socket != null) {
                socket.close();
            }
            this.socket = null;
        } catch (IOException e) {
	    debugTrace("closeConnection: " + e);
        }
    }

    protected void connectToServer() throws LaunchException {

        AipProtocolThread aipThread = null;

        try {
            PropertyListener cb = null;

            // In indirect mode, progress goes to sessionCallback (or to this applet when none is
            // set) and the route mode follows Security. Direct mode passes a null callback and
            // leaves the route mode alone.
            if (!directMode) {
                cb = sessionCallback == null ? this : sessionCallback;
                if (SSL_SECURITY.equalsIgnoreCase(securityMode)) {
                    RoutedSocket.setRouteMode(3);
                } else {
                    RoutedSocket.setRouteMode(1);
                }
            }

            aipThread =
                new AipProtocolThread(this,
                    sessionParams, transport, cb);

            // firewallTraversal comes from the superclass. A LaunchException from the protocol
            // thread propagates to the caller.
            aipThread.startAndWait(firewallTraversal);
            prepareDialog();

            // Reports the transaction id, with read-only set to true exactly when the session
            // state is 8.
            if (sessionCallback != null) {
                String name = (String)sessionParams.get("transactionid");
                boolean readOnly = (getSessionState() == 8);
                sessionCallback.onPropertySet(name, readOnly);
            }
        } catch (LaunchException e) {
            throw e;
        } finally {
            // Runs on failure too, so a partly opened socket is still there for closeConnection in
            // the caller's catch block.
            if (aipThread != null) {
                // get the virtual circuit from the proxy layer
                this.socket = aipThread.getSocket();
            }
        }
    }

    /*
     * Apply the applet parameters.
     */
    protected void applyParameters() {
        // Obtain element values by name.
        setForeground(AwtHelper.getColorParam("ForegroundColor", getParameter2("ForegroundColor"), "000000"));
        // Colours default to black text on white when the parameters are absent.
        setBackground(AwtHelper.getColorParam("BackgroundColor", getParameter2("BackgroundColor"), "FFFFFF"));

        sessionData.setTier2User(getParameter2("LorranixUsername"));
        sessionData.setTier2Password(getParameter2("LorranixPassword"));

        // The application is replaced only when Objectxfn is present.
        String tmp = getParameter2("Objectxfn");
        if (tmp != null) {
            sessionData.setApplication(tmp);
        }

        // An absent flag keeps its current value, so a repeated call does not reset it.
        tmp = getParameter2("PromptForAuth");
        if (tmp != null) {
            promptForAuth = AwtHelper.parseBooleanParam("PromptForAuth", tmp, false);
        }

        // Overwritten on every call, with null when the parameter is missing.
        terminationUrl = getParameter2("TerminationURL");
        terminationFrame = getParameter2("TerminationFrame");

        tmp = getParameter2("DebugDelayReconnect");
        if (tmp != null) {
            this.reconnectDelaySecs = AwtHelper.parseIntParam("DebugDelayReconnect", tmp, 0);
        }
        tmp = getParameter2("DebugTimings");
        if (tmp != null) {
            this.debugTimings = AwtHelper.parseBooleanParam("DebugTimings", tmp, false);
        }
    }

    protected void buildLaunchParams() {
        int portInt;
        Object value = null;
        String hosts = null;
        String application = null;

        // Every value found goes into sessionData's property table. For each setting the readable
        // parameter name wins over its scotta-prefixed fallback.
        final Hashtable p = sessionData.getSessionProperties();

        // Need these first to output in log
        hosts = getParameter2(APPLICATION_SERVER_PARAM);
        if (hosts == null) {
            hosts = getParameter2("scottahosts");
        }
        application = getParameter2(APPLICATION_PARAM);
        if (application == null) {
            application = getParameter2("scottafilepath");
        }
        if (hosts != null) {
            sessionData.setHost(hosts);
            p.put("scottahosts", hosts);
        }

        if (application != null) {
            p.put("scottafilepath", application);
        }

        // get username - can be obtained in a variety of ways
        value = getParameter2("Username");
        if (value == null) {
            value = getParameter2("scottasessionusername");
        }
        if (value != null) {
            p.put("Username", value);
            sessionData.setTier3User(new String((String)value));
        }

        // get password - can be obtained in a variety of ways
        value = getParameter2("Password");
        if (value == null) {
            value = getParameter2("scottapassword");
        }
        // The table holds the password only in xor-encoded form; sessionData keeps the plain text
        // separately.
        if (value != null) {
            // store encoded
            putEncodedParam("Password", (String)value);
            sessionData.setSessionPassword(new String((String)value));
        }

        // get loginscript - can be obtained in a variety of ways
        value = getParameter2("LoginScript");
        if (value == null) {
            value = getParameter2("scottaloginscript");
        }
        if (value != null) {
            p.put("scottaloginscript", value);
        }

        value = getParameter2(CONNECTION_METHOD_PARAM);
        if (value == null) {
            value = getParameter2("scottatransport");
        }
        if (value != null) {
            p.put("scottatransport", value);
        }

        value = getParameter2(ENVIRONMENT_PARAM);
        if (value == null) {
            value = getParameter2("scottaenvironment");
        }
        if (value != null) {
            p.put("scottaenvironment", value);
        }

        p.put(REQUIRES_DISPLAY_ENGINE_PARAM, new Boolean("true"));

        // get arguments - can be obtained in a variety of ways
        value = getParameter2(ARGUMENTS_PARAM);
        // Arguments has two fallbacks, tried in order.
        if (value == null) {
            value = getParameter2("scottaarguments");
        }
        if (value == null) {
            value = getParameter2("scottasessionarguments");
        }
        if (value != null) {
            p.put("scottaarguments", value);
        }

        // Environment variables: Setup a vector containing all the Environment variables
        int i = 1;
        Vector envs = new Vector();
        boolean env_finished = false;
        while (!env_finished) {
            value = getParameter2(ENVIRONMENT_PARAM+i);
            if (value == null) {
                value = getParameter2("scottaenvironment"+i);
            }
            if (value != null) {
                envs.addElement (value);
            } else {
                env_finished = true;
            }
            i++;
        }
        // A non-empty list replaces any single scottaenvironment string stored above.
        if (envs.size() > 0) {
            p.put("scottaenvironment", envs);
        }

        // get resumable - can be obtained in a variety of ways
        value = getParameter2(RESUMABLE_PARAM);
        if (value == null) {
            value = getParameter2("scottasuspend");
        }
        if (value != null) {
            p.put("scottasuspend", value);
        }

        value = getParameter2("scottaresumetimeout");
        if (value != null) {
            // Only a timeout that parses to a positive number is stored.
            portInt = 0;
            portInt = AwtHelper.parseIntParam("scottaresumetimeout", (String)value, portInt);
            if (portInt > 0) {
                p.put("scottaresumetimeout", new Integer(portInt));
            }
        }

        // Set the session height/width and whether it's in fullscreen or not
        if (this.displayWidth > 0) {
            p.put("scottaappletwidth", new Integer(this.displayWidth));
        } else {
            // this may not have been specified
            portInt = AwtHelper.parseIntParam("scottaappletwidth", getParameter2("scottaappletwidth"), 0);
            if (portInt > 0) {
                p.put("scottaappletwidth", new Integer(portInt));
            }
        }
        if (this.displayHeight > 0) {
            p.put("scottaappletheight", new Integer(this.displayHeight));
        } else {
            // this may not have been specified
            portInt = AwtHelper.parseIntParam("scottaappletheight", getParameter2("scottaappletheight"), 0);
            if (portInt > 0) {
                p.put("scottaappletheight", new Integer(portInt));
            }
        }
        // Stored as a Boolean only when the page gives the parameter.
        String fullScreen = getParameter2("scottafullscreen");
        if (fullScreen != null) {
            boolean fs = AwtHelper.parseBooleanParam("scottafullscreen", fullScreen, false);
            p.put("scottafullscreen", new Boolean(fs));
        }

        // special key passed to the server for handling anything special
        String specialValue = getParameter2(LAUNCH_SPECIAL_KEY);
        if (specialValue != null) {
            p.put(LAUNCH_SPECIAL_KEY, specialValue);
        }

        // Use the Client Properties from the transport in the params to AS/ASD
        Hashtable v = this.transport.getClientProperties();
        Enumeration e = v.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            p.put(key, v.get(key));
        }
    }

    private void putEncodedParam(String name, String value) {
        if (value != null) {
            // Uses the platform default charset both to get the bytes and to rebuild the string.
            byte []b = value.getBytes();
            b = TextUtil.xorBytes(b);
            sessionData.getSessionProperties().put(name,
                new String(b));
        }
    }

    /*
     * Forwards a status message to the "reconnection details" dialog.
     */
    protected void appendStatusDetail(String msg) {
        // Null messages are dropped; any other message needs the dialog to exist already.
        if (msg != null) {
            // replace NUL characters
            String m = msg.replace('\0', ' ');
            dialog.appendDetail(m);
        }
    }

    /*
     * Prepare the details dialog once the connection is established.
     */
    protected void prepareDialog() {
        removeTimer();
        dialog.resetProgress();
        // When the details are expanded the dialog stays up as close-only so the result can be
        // read; otherwise it is just hidden.
        if (dialog.isDetailsShown()) {
            // Need to switch the dialog to close-only
            // but keep displayed for the result to be made available
            dialog.switchToCloseOnly();
        } else {
            if (dialog.isShowing()) {
                dialog.hideDialog();
            }
        }
    }

    protected void abortDialog() {
        removeTimer();
        dialog.resetProgress();
        /* Switch the progress dialog to Close only to show results */
        dialog.switchToCloseOnly();
        // A dialog that was never shown also has its frame holder disposed.
        if (!dialog.isShowing()) {
            /*
             * The dialog was not explicitly displayed, so we can clean up on
             * exit.
             */
            frameHolder.dispose();
        }
    }

    /*
     * Returns the display name of the application, taken from the
     * last "cn=" component of its path.
     */
    private String getSessionDisplayName() {
        String path = sessionData.getApplication();
        if (path == null) {
            return "";
        }
        // LDAP path
        final int cnPos = path.lastIndexOf("cn=");
        // For example, "ou=apps,cn=Editor" gives "Editor". Without cn= the whole path is returned,
        // and a null path gives "".
        if (cnPos > -1) {
            return path.substring(cnPos + 3);
        }
        return path;
    }

    /*
     * Tells the applet that it will no longer be displayed on
     * the client.
     */
    public void releaseResources() {
        int state = getSessionState();
        // Only a session in state 32768 or 16384 tears down the display host.
        if ((state == 32768) || (state == 16384)) {
            if (displayHost != null) {
                displayHost.terminate();
            }
        }
    }


    /*************************************************************
     * Implementation of SessionContext interface follows.
     */

    /*
     * Get the Frame that can be used to provide a parent for the session
     * details dialog.
     */
    public Frame getParentFrame() {
        return frameHolder.getFrame();
    }

    /*
     * Set the session state and configure the session details dialog.
     */
    public void configure(String title, int state, String message, int timeout,
                          int layout, int panel, int text) {
        // The state is set first, then the message, progress, detail log, timeout and layout.
        setSessionState(state);
        dialog.setMessage(message);
        dialog.updateProgress(panel, text, timeout);
        appendStatusDetail(message);
        dialog.setTimeout(timeout);
        dialog.setDialogLayout(layout);
    }

    /*
     * Show the busy message in the session details dialog.
     */
    public void showMessage(int state, String message) {
        setSessionState(state);
        appendStatusDetail(message);
    }

    /*
     * Initiate the start of the session.
     */
    public void startSession(BaseDialog d)
	throws LaunchException {

        if (d != null) {
            // start the launch
            String title = "";
            // Disposes the frame holder and cancels the launch timer before the authentication
            // dialog d is shown.
            frameHolder.dispose();
            removeTimer();
            // remember the current message of the launch dialog
            title = dialog.getTitleText();

            dialog.setMessage(waitingText);
            dialog.startProgress();
            // Display the dialog, and wait until it has been dismissed
            try {
                // at least display "waiting for authentication" for a little while
                Thread.currentThread().sleep(500);
            } catch (InterruptedException e) {
                ; //ignore
            }
            d.showDialog();
            if (d != null) {
                d.awaitResult();
            }
            // reset the dialog for the next step (in case if fails and exits)
            dialog.stopProgress();
            dialog.setMessage(title);
        }
    }

    /*
     * Obtain the current state of the session.
     */
    public SessionState getSessionData() {
        return sessionData;
    }

    /*
     * Return the CodeBase URL.
     */
    public URL getCodeBase() {
        // Overrides Applet.getCodeBase with the copy captured at launch; it is null before either
        // launch path runs.
        return codeBase;
    }

    /*
     * Retrieve the named parameter from the applet tag.
     */
    public String getParameter2(String name) {
        return TextUtil.getAppletParameter(this, name);
    }

    /*
     * Cancel the launch timer.
     */
    public void removeTimer() {
        // Cancels without clearing the field.
        if (launchTimer != null) {
            launchTimer.cancel();
        }
    }

    /*
     * Called from the TimerThread when it has expired - cancel it
     * and go offline.
     */
    public void onTimerFired(TimerThread timer) {
        // Identity comparison decides which timer fired; a timer that is neither one is ignored.
        if (timer == timeoutTimer) {
            cancelTimer();
            applyMode(2);
        } else if (timer == launchTimer) {
            frameHolder.dispose();
        }
    }

    public void initialize(AppletHost hhost, int width, int height) {
        // Must be called before the session thread reaches launchSession for the host's transport
        // and size to take effect.
        this.displayHost = hhost;
        this.displayWidth = width;
        this.displayHeight = height;
    }

    public Hashtable getValues() throws LaunchException {
        Hashtable h = null;
        // get the values from the server
        if (transport != null) {
            // Creates a new AsadLauncher on each call and passes it the PromptForAuth setting.
            AsadLauncher asad = new AsadLauncher(this, transport);
            asad.launch(promptForAuth);

            // retrieve the response values
            h = asad.getResponseValues();

        } else {
            throw new LaunchException("Transport is null");
        }
        return h;
    }

    public void showError(int state, String message) {
        // In the failed state the details are expanded and the title becomes an error title. In
        // every state the message is then recorded and the dialog is shown through dispose().
        if (state == 32768) {
            String[] titleArgs = {getSessionDisplayName()};
            dialog.expandDetails();
            dialog.setTitle(Messages.getMessage("I1_Error", titleArgs));
        }
        showMessage(state, message);
        dispose();
    }

    public void dispose() {
        // Brings up the details dialog; it does not release anything.
        dialog.display();
        dialog.showDialog();
    }

    public Frame getFrame() {
        Frame frame = null;
        frame = AwtHelper.getEnclosingFrame((Component)this);
        // Falls back to the host applet's frame when this applet has no enclosing frame.
        if ((frame == null) && (displayHost != null)) {
            frame = AwtHelper.getEnclosingFrame((Component)displayHost.getApplet());
        }
        return frame;
    }

    /* Check the current state of the Applet and its TM connection. */
    public final int getEmulatorState() {
        int state = 0;

        // Maps 16 and 32 to connecting, 4096 to running, 8192 to stopped, 16384 and 32768 to
        // paused, and 1073741824 to ended. Any other state, such as 8, reports STATE_INITIAL.
        switch (this.getSessionState()) {

         case 16:
         case 32:
             state = STATE_CONNECTING;
            break;

          case 4096:
              state = STATE_RUNNING;
              break;

         case 8192:
             state = STATE_STOPPED;
            break;

         case 16384:
         case 32768:
            state = STATE_PAUSED;
            break;

         case 1073741824:
            state = STATE_ENDED;
            break;

         default:
            state = STATE_INITIAL;
        }
        return state;
    }

    /* Show the termination document, if one was configured. */
    protected void showTerminationDoc() {
        // Needs both a URL and an active applet; the URL may be relative to the document base.
        if ((terminationUrl != null) && isActive()) {
            try {
                if (terminationFrame != null) {
                    getAppletContext().showDocument(
                             new URL(getDocumentBase(), terminationUrl), terminationFrame);
                } else {
                    getAppletContext().showDocument(
                             new URL(getDocumentBase(), terminationUrl));
                }
                terminationUrl = null;

            } catch (MalformedURLException e) {
                // On this path terminationUrl is still set, because the clearing line was never
                // reached.
                messageArgs[0] = (terminationUrl != null) ? terminationUrl : "";
                Messages.logMessage("E1_BadTermURL", messageArgs);
            }
        }
    }

    /*
     * methods required to add login/logout for the toolbar
     */
    public final int login(String username, String password) {
        // Works on whatever transport the launch created, which is null before a launch path has
        // run.
        return loginTransport(this.transport, username, password);
    }

    public final int logout() {
        return logoutTransport(this.transport);
    }

    public final int getState() {
        return this.getEmulatorState();
    }

    /**
     * Lifecycle methods for the indirect launch scenario.
     */
    private void startDisplayEngine() {
	// This applet becomes its own callback, so the onPropertySet call made in connectToServer
	// reaches engine.sendLaunchResponse.
	sessionCallback = this;
        directMode = false;
        // set up the display engine
        engine = new TccHelper(this, this, true);

        // The engine runs on its own thread, while run() waits on monitor until onDoLaunch is
        // called.
        Thread runner = new Thread(engine, "SO-plugin DE thread");
        runner.start();
    }

    private void prepareSharedSession() {
        directMode = false;
        // Use the existing out-of-place client
        sessionCallback = TccClient.getInstance();
    }

    private void storeParameter(Applet a, String id) {
        // Missing parameters are skipped rather than stored as null, which Hashtable would reject.
        String value = a.getParameter(id);
        if (value != null) {
            sessionParams.put(id, value);
        }
    }

    private void storeSessionValue(SoapMethodCall p, String id) {
        try {
            // Any failure, such as a missing parameter or a null value, leaves the key out.
            String value = p.getParameter(id).getValue().toString();
            sessionParams.put(id, value);
        } catch (Exception e) {
            // NO-OP, this field is not required
        }
    }

    private void loadAppletParams(Applet a) {
        sessionParams = new Hashtable();
        storeParameter(a, "scottasessionid");
        storeParameter(a, "scottasessionowner");
        storeParameter(a, "scottasessioncookie");
        storeParameter(a, "scottasessionexternaldnsname");
        storeParameter(a, "scottasessionpeerdnsname");
        storeParameter(a, "scottasessionappname".toLowerCase());
        storeParameter(a, "transactionid");
        storeParameter(a, "scottasessionport");
        storeParameter(a, "helperrequestid");
        try {
            // A missing or non-numeric scottasessionport leaves port unchanged and prints the
            // trace.
            port = Integer.parseInt(a.getParameter("scottasessionport"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSessionParams(SoapMethodCall p) {
        try {
            // Proxy credentials are registered first, keyed by the proxy server with its first six
            // characters removed, so "PROXY host:8080" becomes "host:8080". Any failure here is
            // ignored.
            String proxyauth = p.getString("proxyauth");
            if (proxyauth != null) {
                String proxyServer = LoginApplet.getProxyServer();
                if (proxyServer.startsWith("PROXY")) {
                    proxyServer = proxyServer.substring(6);
                } else if (proxyServer.startsWith("SOCKS")) {
                    proxyServer = proxyServer.substring(6);
                }
                ProxyConfig.putCredentials(proxyServer, proxyauth);
            }
        } catch (Exception e) {
            // NO-OP
        }

        // A fresh table replaces any earlier values.
        sessionParams = new Hashtable();
        storeSessionValue(p, "scottasessionid");
        storeSessionValue(p, "scottasessionowner");
        storeSessionValue(p, "scottasessioncookie");
        storeSessionValue(p, "scottasessionexternaldnsname");
        storeSessionValue(p, "scottasessionpeerdnsname");
        storeSessionValue(p, "scottasessionappname");
        storeSessionValue(p, "transactionid");
        storeSessionValue(p, "scottasessionport");
        storeSessionValue(p, "helperrequestid");
        try {
            // A missing port parameter leaves port unchanged.
            port = p.getInt("scottasessionport");
        } catch (NoSuchParameterException e) {
        }
    }

    private void launchDirect() {
        boolean showErrors = true;

        try {
            setForeground(AwtHelper.getColorParam("ForegroundColor", getParameter2("ForegroundColor"), "000000"));
            setBackground(AwtHelper.getColorParam("BackgroundColor", getParameter2("BackgroundColor"), "FFFFFF"));
            // Get a copy of the code base URL to a persistent location
            codeBase = super.getCodeBase();
            // Always builds a new transport, whereas launchSession may reuse the display host's.
            transport = createTransport(null);
            securityMode = getParameter2("Security");

            // Request the UniversalTopLevelWindow privilege where available
            Method m = AwtHelper.getEnablePrivilegeMethod();
            if (m != null) {
                try {
                    m.invoke(null, "UniversalTopLevelWindow");
                } catch (Exception err) {
                    // ignore - can not set this permission
                }
            }
            // This path gives the dialog a null transport.
            dialog = new DetailsDialog(frameHolder.getFrame(), codeBase,
                                       null, this, Messages.getMessage("I0_TtlDialog"));

            // get on with the launch

            applyParameters();
            buildLaunchParams();

            this.launchStartText = Messages.getMessage("I0_LaunchStart");

            // State 4 starts this path, where launchSession uses state 1.
            configure("", 4, this.launchStartText, 90000, 1, 1, 10);

            // sessionParams must already hold the values from loadAppletParams or
            // loadSessionParams; the title is changed only when an app name was supplied.
            final String appname = (String)sessionParams.get("scottasessionappname");
            if (appname != null) {
                String[] titleArgs = {appname};
                dialog.setTitle(Messages.getMessage("I1_TimerDialogTitle", titleArgs));
            }

            // Attempting to establish connection to server..
            logger.addMarkedStage("Start AIP/L launch");
            appendStatusDetail(Messages.getMessage("I0_Connecting"));

            // The frame holder is disposed before connecting, so no launch timer is involved on
            // this path.
            frameHolder.dispose(); //  Dispose our display area.
            connectToServer();

            appendStatusDetail(Messages.getMessage("I0_Connected"));
            logger.addMarkedStage("End AIP/L launch");
            transport.notifyWaiters(new String("No name"));

            // invoke the remainder of the startup calls
            connectSocket(socket);
            
        } catch (LaunchException e) {            
            transport.notifyWaiters(new String("No name"));
            setSessionState(32768);
            removeTimer();
            if (dialog != null) {
                int result = dialog.getResult();
                if (result != 2) {
                    // clean up after yourself
                    frameHolder.dispose();
                    abortDialog();
                }
                if (showErrors && (dialog.getResult() != 2)) {
                    dialog.expandDetails();
                }
            }
            String status;
            int cr = e.getMessage().indexOf('\n');
            if (cr > 0) {
                messageArgs[0] = e.getMessage().substring(0, cr);
            } else {
                messageArgs[0] = e.getMessage();
            }
            if (e instanceof UserCancelException) {
                status = (String)messageArgs[0];
            } else {
                status = Messages.getMessage("I1_Error", messageArgs);
            }
            Messages.logLine(status);
            if (dialog != null) {
                appendStatusDetail(e.getMessage());
                dialog.setMessage(status);
            }
            closeConnection();

        } finally {
            // don't remove the results dialog - it may get used after session ends
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.awaitResult();
                }
                dialog.release();
            }
              
            if (displayHost == null) {
                onSessionEnded();
                // cannot launch again
                Component label = new Label(Messages.getMessage("I0_SessionEnd"));

                setLayout(new FlowLayout(FlowLayout.LEFT));
                label.setLocation(0, 0);
                add(label);
                invalidate();
                validate();
            }
            // The callback hears of the removal on every exit from this method. A null transaction
            // id makes this applet's own callback do nothing.
            if (sessionCallback != null) {
                String name = (String)sessionParams.get("transactionid");
                sessionCallback.onPropertyRemoved(name);
            }
        }
    }

    /**
     * Display engine for the helper plugin path; created by startDisplayEngine, and shut down and
     * nulled in stop().
     */
    protected TccHelper engine;

    public void onWebserver(SoapPostRequest p, SoapMethodCall cp) {
        try {
            // A missing url or frame parameter ends the call silently, and with no engine the
            // request is dropped.
            final String url = cp.getString("url");

            String targ = cp.getString("frame");
            if (engine == null) {
                return;
            }
                engine.loadUrl(this, url, targ);

        } catch (NoSuchParameterException e) {
        }
    }

    public void onDoLaunch(SoapPostRequest p, SoapMethodCall cp) {
        // Values are loaded before notified is set, so the session thread in run() sees them once
        // it wakes.
        loadSessionParams(cp);
	// wake up calling thread
        try {
            synchronized(monitor) {
                notified = true;
                monitor.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleResponse(HttpResponse req, SoapResponse c) {
        try {
            // Releases a thread waiting in onPropertyRequested; the response content is not read
            // here.
            synchronized(monitor) {
                responded = true;
                monitor.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPropertySet(String name, boolean val) {
        if (name != null && engine != null) {
            engine.sendLaunchResponse(name, val);
        }
    }

    public void onPropertyRemoved(String name) {
        if (name != null && engine != null) {
            // The name only gates the call and is not sent on.
            engine.sendLaunchTerminated();
        }
    }

    public void onPropertyRequested(String name) {
        // responded is cleared before the request goes out, so a fast reply is not lost. The
        // caller then blocks until handleResponse sets it, and an interrupt ends the wait early.
        synchronized(monitor) {
            responded = false;
        }
        engine.sendAgedPassword();
        try {
            synchronized(monitor) {
                while (!responded) {
                    monitor.wait();
                }
            }
        } catch (InterruptedException ex) {
        }
    }
    

}
