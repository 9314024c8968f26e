/*
 * Applet that reads its parameters in init, then in start launches a worker thread whose run
 * obtains a transport, reads user settings, builds a ClientAccessReader and opens a CdeConnection.
 * Bytes arriving from that connection enter through onData and go to the reader, which splits them
 * into frames for per-service loaders. Bytes the services produce return through sendData2 to the
 * same connection. A static bitmask shared by every instance marks which instances may start:
 * start sets the instance's bit, destroy clears it, and run checks it after a two-second sleep.
 * Many of the session and CDE callbacks only log.
 */
package com.lorranix.tta.client.clientaccess;

import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.dialogs.SessionState;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.tF.CdeCallback;
import com.lorranix.tta.client.tF.CdeConnection;
import com.lorranix.tta.client.tF.DebugLog;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;

public class ClientAccessApplet extends LoginApplet implements Runnable, SessionContext, CdeCallback, SessionListener {

    /**
     * 1-based sequence number taken from instanceCount in the constructor; it picks this
     * instance's bit in okToStartMask and suffixes the worker thread name.
     */
    private int instanceId;
    private static int instanceCount = 0;
    /**
     * One bit per instance at position (instanceId - 1) % 64, so instances 1 and 65 share bit 0;
     * changes are made under the class lock because every instance shares the field.
     */
    private static long okToStartMask = 0L;
    private boolean started;
    /**
     * Cleared only when the Run parameter parses to exactly 0; getCommonParameters resets it to
     * true first.
     */
    private boolean runRequested = false;
    /**
     * Stays true until run finishes setup on the success path, after which any further run returns
     * at once.
     */
    private boolean runPending = true;
    protected static final String PARAM_OBJECTXFN = "objectxfn";
    protected static final String PARAM_DEBUG_MASK = "DebugMask";
    protected static final String PARAM_INSTANCE = "Instance";
    protected static final String PARAM_RUN = "Run";
    protected static final String PARAM_AIP_KEEP_ALIVE = "AipKeepAlive";
    protected static final String PARAM_HOST_BACKGROUND_COLOR = "HostBackgroundColor";
    private static final String DEFAULT_HOST_BACKGROUND_COLOR = "A6CAF0";
    protected int width;
    protected int height;
    /**
     * Seconds passed to cde.setKeepAlive; stays 0 when AipKeepAlive is absent or not a number.
     */
    private int keepAliveSeconds;
    private CdeConnection cde;
    private Thread thread;
    private int unusedCounter;
    public boolean uiCreated = false;
    private String host;
    private String instanceName;
    private int failureCount;
    protected String objectXfn;
    private String displayName;
    private String userName;
    protected Transport transport;
    SessionState sessionState;

    /**
     * Builds the session state from host and objectXfn; onceOnlyInitialize calls it after the
     * connection is configured and before the CDE thread starts.
     */
    private void initSessionState() {
        DebugLog.log(16, "ClientAccess::initSessionState()");
        sessionState = new SessionState();
        sessionState.setApplicationPath(host);
        sessionState.setHost("");
        sessionState.setState(0);
        sessionState.setRetryCount(asadPort);
        sessionState.setApplication(objectXfn);
    }

    private ClientAccessReader reader;
    /**
     * Sets or clears this instance's bit; for example instanceId 3 gives shift 2 and mask bit 0x4.
     */
    private void setOkToStart(boolean okToStart) {
        int shift = (instanceId - 1) % 64;
        DebugLog.log(4, new StringBuffer("m_OkToStart(").append(okToStart).append(")<=").append(okToStartMask).toString());
        synchronized (ClientAccessApplet.class) {
            if (okToStart) {
                okToStartMask |= (1L << shift);
            } else {
                okToStartMask &= ~(1L << shift);
            }
        }
        DebugLog.log(4, new StringBuffer("m_OkToStart=>").append(okToStartMask).toString());
    }
	
    /**
     * Reports whether this instance's bit is set; destroy clears the bit, so a run that checks
     * after destroy returns early.
     */
    private boolean isOkToStart() {
        int shift = (instanceId - 1) % 64;
        DebugLog.log(4, new StringBuffer("m_OkToStart=").append(okToStartMask).toString());
        if ((okToStartMask & (1L << shift)) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Only state 10 has an effect: it stops every loader the reader holds; other states are
     * ignored.
     */
    public void onStateChanged(int state, boolean socketClosed, boolean userRequestedLogout) {
        DebugLog.log(16, "ClientAccess::notifyState()");
        if (state == 10) {
            reader.stopAll();
        }
    } 

    /**
     * Reads the DebugMask, Instance, Run, HostBackgroundColor and AipKeepAlive parameters; a
     * number that fails to parse is reported and leaves the earlier value in place.
     */
    protected void getCommonParameters() {
        DebugLog.log(16, "ClientAccess::getCommonParameters()");
        String s = getParameter(PARAM_DEBUG_MASK);
        if (s != null) {
            try {
                DebugLog.setLevel(Integer.parseInt(s));
            } catch (NumberFormatException ex) {
                System.out.println("NumberFormatException");
            }
        }
        s = getParameter(PARAM_INSTANCE);
        if (s != null) {
            instanceName = s;
            Thread.currentThread().setName(instanceName);
        } 
        // Run defaults to on, so a missing or malformed Run parameter still allows the worker to
        // run.
        runRequested = true;
        s = getParameter(PARAM_RUN);
        if (s != null) {
            try {
                int runValue = Integer.parseInt(s);
                if (runValue == 0) {
                    runRequested = false;
                }
            }
            catch (NumberFormatException ex) {
                System.out.println("NumberFormatException");
            }
        }
        s = getParameter(PARAM_HOST_BACKGROUND_COLOR);
        // The default hex string is passed in for when the parameter is absent.
        Color bgColor = AwtHelper.getColorParam(PARAM_HOST_BACKGROUND_COLOR, s, DEFAULT_HOST_BACKGROUND_COLOR);
        this.setBackground(bgColor);
        s = getParameter(PARAM_AIP_KEEP_ALIVE);
        if (s != null) {
            try {
                keepAliveSeconds = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                System.out.println("NumberFormatException");
            }
        }
    }

    /**
     * When Run is 0, this returns before reading objectxfn and host and before createUI, and run
     * later returns as well because runRequested is false.
     */
    public void init() {
        DebugLog.log(16, "ClientAccess::init()");
        super.init();
        runPending = true;
        getCommonParameters();
        if (runRequested == false) {
            return;
        }
        String s = getParameter(PARAM_OBJECTXFN);
        if (s != null) {
            objectXfn  = s;
            DebugLog.log(4, new StringBuffer("objectxfn: ").append (objectXfn).toString());
        }
        else {
            DebugLog.log(1, "error: objectxfn not set");
        }
        host = getHostName();
        DebugLog.log(4, new StringBuffer("host: ").append (host).toString());
        createUI();
    }

    /**
     * Records the applet size in width and height; no components are added.
     */
    private void createUI() {
        DebugLog.log(16, "ClientAccess::createUI()");
        Dimension d = getSize();
        width = d.width;
        height = d.height;
        uiCreated = true;
    }

    /**
     * Order matters: the connection must initialise before it is configured, and initSessionState
     * and startCdeThread come last. If initialise fails, nothing else is set and no CDE thread
     * starts.
     */
    private void onceOnlyInitialize() throws SecurityException {
        DebugLog.log(16, "ClientAccess::onceOnlyInitialize()");
        cde = new CdeConnection(this, 0, transport, this.getCdeSettings());
        if (!cde.initialise()) {
            DebugLog.log(1, "initCDE failed");
            return;
        }
        cde.setSessionTypeAlias(instanceName);
        cde.setHost(host);
        cde.setAsadPort(asadPort);	
        cde.setServiceName(objectXfn);
        cde.setKeepAlive(keepAliveSeconds);
        initSessionState();
        cde.startCdeThread(instanceId);
    }

    /**
     * Any exception while getting or attaching the transport returns false; transport may already
     * be set by then, which run relies on.
     */
    private boolean initAsad() {
        DebugLog.log(16, "ClientAccess::initAsad()");
        try {
            transport = getTransport(this);
            waitForScript();
            attachTransport(transport);
        }
        catch (Exception ex) {
            DebugLog.log(1, "Cannot get transport");
            return false;
        }
        // The user name defaults to an empty string, and the display name defaults to the user
        // name.
        userName = transport.getSessionInfo().getSetting("user name", "");
        if (userName == null) {
            return false;
        }
        displayName = transport.getSessionInfo().getSetting("display name", userName);
        if (displayName == null) {
            return false;
        }
        // The reader is created only after every earlier step has succeeded.
        reader = new ClientAccessReader(this);
        return true;
    }

    /**
     * A new worker is made only when none exists or the last one has ended; for example, caller
     * thread "Tab1" with instanceId 2 gives the name "Tab1_2". The start bit is set before the
     * thread starts, so run's check passes unless destroy clears it in the meantime.
     */
    public void start() {
        DebugLog.log(16, "ClientAccess::start()");
        super.start();
        if (thread == null || !thread.isAlive()) {
            started = true;
            StringBuffer uniqueName = new StringBuffer(Thread.currentThread().getName());
            uniqueName.append("_").append(instanceId);
            thread = new Thread(this, uniqueName.toString());
            setOkToStart(true);
            thread.start();
        }
    }

    public void stop() {
        DebugLog.log(16, "ClientAccess::stop()");
        super.stop();
    }

    /**
     * Returns early if setup has already completed, if waitForProxy returns true, if Run is off,
     * or if the start bit has been cleared. The bit is checked after the two-second sleep, so a
     * destroy during that time makes this return.
     */
    public void run() {
        if (runPending == false) { 
            return;
        }
        if (waitForProxy()) {
            return;
        }
        DebugLog.log(16, "ClientAccess::run()");
        if (runRequested == false) {
            return;
        }
        waitForProxy();
        try {
            Thread.currentThread().sleep(2000);
        }
        catch (InterruptedException ex) {
        }
        if (isOkToStart() == false) {
            return;
        }
        // Only a missing transport stops here; a false result from initAsad with a transport set
        // is kept in asadOk and handled after onceOnlyInitialize.
        boolean asadOk = initAsad();
        if (transport == null) {
            DebugLog.log(1, "initAsad failed");
            return;
        }
        // The transport is paused for up to 30000 around connection setup and resumed on both the
        // failure and success paths below.
        transport.pause(30000);
        try { 
            onceOnlyInitialize();
        } catch (SecurityException ex) {
            asadOk = false;
        } catch (IllegalAccessError err) {
            asadOk = false;
        }
        // started is set by start, so this fails if run is reached without start having run.
        if (started == false || asadOk == false) {
            DebugLog.log(1, "initAsad failed");
            failureCount = 0;
            transport.resume(); 
            return;
        }
        // On success the transport and thread references are dropped and runPending is cleared; a
        // later start can create a new thread, but its run returns at once.
        transport.resume(); 
        transport = null;
        thread = null;
        runPending = false;
    }

    public void onConnectionError(Transport trans, Exception e) {
        DebugLog.log(16, "ClientAccess::connectionLost()");
    }

    public void onSessionError(Transport trans, Exception e) {
        DebugLog.log(16, "ClientAccess::connectionRefused()");
    }

    public void onSessionStart(Transport trans) {
        DebugLog.log(16, "ClientAccess::loggedIn()");
    }

    public void onSessionEnd(Transport trans) {
        DebugLog.log(16, "ClientAccess::loggedOut()");
    }

    /**
     * Returns the cancelled flag unchanged, so this callback never changes the caller's cancel
     * decision.
     */
    public boolean onPrompt(Transport trans, String progress, boolean cancelled) {
        DebugLog.log(16, new StringBuffer("ClientAccess::progress() ").append(progress).toString());
        return cancelled;
    }
	
    public void onSessionClose(Transport trans) {
        DebugLog.log(16, "ClientAccess::reconnected()");
    }

    public void configure(String title, int state, String message, int timeout, int layout, int panel, int text) {
        DebugLog.log(16, "ClientAccess::timedProgress()");
    }

    public void showMessage(int state, String message) {
        DebugLog.log(16, "ClientAccess::progress()");
    }

    public Applet getApplet() {
        DebugLog.log(16, "ClientAccess::getApplet()");
        return this;
    }

    public void onConfigured() {
        DebugLog.log(16, "ClientAccess::initialisedCDE()");
    }

    public void startSession(BaseDialog dialog) throws LaunchException {
        DebugLog.log(16, "ClientAccess::addDialog()");
    }

    public SessionState getSessionData() {
        DebugLog.log(16, "ClientAccess::getSessionState()");
        return sessionState;
    }

    /**
     * Looks the parameter up through TextUtil rather than through getParameter.
     */
    public String getParameter2(String paramName) {
        DebugLog.log(16, "ClientAccess::getAttribute()");
        return TextUtil.getAppletParameter(this, paramName);
    }

    public void removeTimer() {
        DebugLog.log(16, "ClientAccess::removeTimer()");
    }

    public Frame getParentFrame() {
        DebugLog.log(16, "ClientAccess::getFrame()");
        return AwtHelper.getEnclosingFrame((Component)this);
    }

    public void releaseResources() {
        DebugLog.log(16, "ClientAccess::killAWTFrame()");
    }

    /**
     * The whole array goes to the reader, which keeps partial frames between calls; the int
     * argument is not used.
     */
    public void onData(byte[] bytes, int i) {
        DebugLog.log(16, new StringBuffer("ClientAccess::gotData() ").append(bytes.length).append(" bytes").toString());
        DebugLog.log(16, "Calling the reader...");
        reader.processData(bytes);
    }

    /**
     * Called by ClientAccessInput threads; an IOException is only logged, the bytes are dropped,
     * and the caller is not told.
     */
    public void sendData2(byte[] bytes) {
        DebugLog.log(16, new StringBuffer("ClientAccess::sendData() ").append(bytes.length).append(" bytes").toString());
        DebugLog.log(16, "Calling the server...");
        try {
            cde.send(bytes);
        }
        catch (IOException ex) {
            DebugLog.log(1, new StringBuffer("Caught: ").append(ex).toString());
        }
    }

    /**
     * The counter is static and may be bumped from several constructors, so the increment is done
     * under the class lock; ids start at 1.
     */
    public ClientAccessApplet() {
        DebugLog.log(16, "ClientAccess::ClientAccess()");
        synchronized (ClientAccessApplet.class) {
            instanceId = ++instanceCount;
        }
    }

    /**
     * Closes the server connection only if one was created, and clears the start bit so a pending
     * run returns early.
     */
    public void destroy() {
        DebugLog.log(16, "ClientAccess::destroy()");
        if (cde != null) {
            cde.closeServerConnection();
        }
        setOkToStart(false);
        super.destroy();
    }

}
