/*
 * Runs a print client embedded in an applet page. init reads the applet parameters, builds a
 * status icon with pause and cancel buttons, and adds the instance to the static instances set.
 * start launches run on its own thread; run connects the transport, loads the button images,
 * creates the PrintDataEngine, and then loops on the shared instances monitor, where only the
 * instance that wins tryActivate runs the state machine. Job lists arrive through onQueryResult.
 * computeNextState derives the next state from the admin status, job count, pending cancel and
 * pause button, and updateStatus redraws the text, buttons and icon. The engine reports back
 * through setControls, and stop arms a five-second timer whose firing deactivates the instance
 * unless start cancels it first.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.dialogs.SessionState;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.protocol.ObjectPath;
import com.lorranix.tta.client.protocol.PrintServicePath;
import com.lorranix.tta.client.protocol.SearchSpec;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

public class PrintApplet extends LoginApplet
            implements DelayedQueryCallback, SessionContext, PrintJobHost, Runnable,
                       MouseListener, TimerCallback, SessionListener {

    /**
     * Starting value of pollTimeMs, 10 seconds in milliseconds; setPollSeconds and getPollSeconds
     * convert between seconds and this unit.
     */
    protected static final int DEFAULT_TIMEOUT_MS = 10000;
    public static final int MODE_ONE = 1;

    /**
     * Names of applet parameters passed to getParameter.
     */
    protected static final String PARAM_ACTIVE = "Active";
    protected static final String PARAM_POLL_TIME = "PollTime";
    protected static final String PARAM_PRINTER_TYPE = "PrinterType";
    protected static final String PARAM_ENABLED = "Enabled";
    protected static final String PARAM_PRINTER_NAME = "PrinterName";
    protected static final String PARAM_PRINTER_PORT_NAME = "PrinterPort";
    protected static final String PARAM_UNIX_TEMP_DIR = "UnixTempDir";
    protected static final String PARAM_WINDOWS_TEMP_DIR = "WindowsTempDir";

    /**
     * Its value becomes objectXfn, which prepareRequest sets as the application of the session
     * request.
     */
    protected static final String PARAM_OBJECT_XFN = "objectxfn";

    /**
     * DebugMask must parse as an int to change the DebugLog level; StartPaused is compared with
     * "yes" ignoring case.
     */
    protected static final String PARAM_DEBUG_MASK = "DebugMask";
    protected static final String PARAM_START_PAUSED = "StartPaused";

    /**
     * Border width and shadow colours are handed to both buttons when buildControls creates them.
     */
    protected static final String PARAM_BORDER_WIDTH = "BorderWidth";
    protected static final String PARAM_BUTTON_TOP_SHADOW = "ButtonTopShadow";
    protected static final String PARAM_BUTTON_BOTTOM_SHADOW = "ButtonBottomShadow";

    protected static final String PARAM_POST_SCRIPT = "PostScript";

    protected static final int ASAD_PORT_DEFAULT = 9996;

    protected static final String STATUS_KEY = "status";

    /**
     * Enabled and disabled image names for the pause and cancel buttons, looked up in
     * printImageDir.
     */
    public static final String IMG_CANCEL_ENABLED = "print_cancel_enabled.gif";
    public static final String IMG_CANCEL_DISABLED = "print_cancel_disabled.gif";
    public static final String IMG_PAUSE_ENABLED = "print_pause_enabled.gif";
    public static final String IMG_PAUSE_DISABLED = "print_pause_disabled.gif";
    /**
     * 1,800,000 ms is 30 minutes; on each firing the housekeeping timer calls pde.finishPrinter.
     */
    private static final int HOUSEKEEP_INTERVAL_MS = 1800000;
    /**
     * Delay between stop and deactivation; a start within these 5 seconds cancels the timer and
     * keeps the instance running.
     */
    private static final int STOP_TIMER_MS = 5000;

    /**
     * Longest time tryActivate waits on the instances monitor for another instance to claim
     * activity before it tries to take over.
     */
    private static final int WAIT_TIMEOUT_MS = 2000;

    /**
     * State codes 0 to 9, which double as indexes into STATE_NAMES; STATE_CANCEL is substituted
     * for display by updateStatus while a cancel is pending.
     */
    public static final int STATE_INITIALIZING  = 0;
    public static final int STATE_READY         = 1;
    public static final int STATE_PRINTING      = 2;
    public static final int STATE_PAUSED2       = 3;
    public static final int STATE_OFFLINE       = 4;
    public static final int STATE_ADMINPAUSED   = 5;
    public static final int STATE_ADMINDISABLED = 6;
    public static final int STATE_CANTPRINT     = 7;
    public static final int STATE_ARRAY_ERRORED = 8;
    public static final int STATE_CANCEL        = 9;

    /**
     * Indexed by state code for log output, so the order must match codes 0 through 9.
     */
    public static final String[] STATE_NAMES = new String[] {
        "STATE_INITIALIZING", "STATE_READY", "STATE_PRINTING",
        "STATE_PAUSED", "STATE_OFFLINE", "STATE_ADMINPAUSED",
        "STATE_ADMINDISABLED", "STATE_CANTPRINT",
        "STATE_ARRAY_ERRORED", "STATE_CANCEL"
        };
        
    // tta-scotta server property for printer reporting
    public static final String PRINT_STATE_KEY = "scottaclientprintstate";

    // Print status communication to the server
    protected static int lastReportedState = -1;

    /**
     * Tracks the print thread: processPrinting moves NEED to HAVE, starting a print process, and
     * HAVE to BUSY; setControls returns it to NEED when the engine reports code 10 or 11.
     */
    private static final int PPE_STATE_HAVE = 1;
    private static final int PPE_STATE_BUSY = 2;
    private static final int PPE_STATE_NEED = 3;

    /**
     * Admin results stored in dataStatus; computeNextState maps RESULT_ONE, RESULT_TWO and
     * RESULT_THREE to admin-paused, admin-disabled and array-errored. RESULT_NONE and RESULT_OK
     * also serve as job counts of -1 (no list yet) and 0.
     */
    public static final int RESULT_ERROR = -2;
    public static final int RESULT_NONE = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;
    public static final int RESULT_THREE = 3;

    public static final int DEFAULT_ICON_SIZE = 32;
    public static final int MAX_ICON_SIZE = 32;

    public static final int DEFAULT_ICON_GAP = 1;

    /**
     * Versions on parseVersion's scale, for example "3.30.0" gives 300000 + 30000 + 0 + 0 =
     * 330000; setPrintState reports states only to servers above VERSION_3_30.
     */
    public static final int VERSION_3_21 = 321000;
    public static final int VERSION_3_22 = 322000;
    public static final int VERSION_3_30 = 330000;
    public static final int VERSION_3_30_ALT = 330000;
    /**
     * Set by connectTransport from the session's major, minor and build numbers; stays 0 when
     * those cannot be parsed.
     */
    protected int serverVersion;

    /**
     * Width and height parameters; a missing or zero value makes buildControls use the panel size.
     */
    protected static final String PARAM_HEIGHT = "Height";
    protected static final String PARAM_WIDTH = "Width";

    // Visual display parameters
    protected static final String PARAM_HOST_BACKGROUND_COLOR = "HostBackgroundColor";
    /**
     * Directory from which the icon and the buttons load their images.
     */
    protected static final String PARAM_PRINT_IMAGE_DIR = "PrintImageDir";
    protected static final String PARAM_LAYOUT_STYLE = "LayoutStyle";
    protected static final String LAYOUT_VERTICAL_NAME = "vertical";
    protected static final String LAYOUT_HORIZONTAL_NAME = "horizontal";
    protected static final int LAYOUT_VERTICAL_CODE = 0;
    protected static final int LAYOUT_HORIZONTAL_CODE = 1;
    protected static final String PARAM_IMAGE_SIZE = "ImageSize";
    protected static final String PARAM_IMAGE_GAP = "ImageGap";
    /**
     * UseNative "Always" sets useNative to 1 and "Never" to 2, ignoring case; any other value
     * keeps 0, and the result is passed to the PrintDataEngine.
     */
    protected static final String PARAM_USE_NATIVE = "UseNative";
    protected static final String USE_NATIVE_ALWAYS = "Always";
    protected static final String USE_NATIVE_NEVER = "Never";
    protected static final int VIEW_NORMAL = 0;
    protected static final int VIEW_ALT = 1;
    protected static final int VIEW_EXTRA = 2;

    private boolean initialized = false;
    /**
     * First of the three controls; updateStatus sets its state to the print state, or to
     * STATE_CANCEL while a cancel is pending.
     */
    public PrinterIcon statusIcon;

    // parameters
    protected int iconSize = DEFAULT_ICON_SIZE;

    protected int iconGap = DEFAULT_ICON_GAP;
    protected int width;
    protected int height;
    protected String printImageDir;
    protected int layoutStyle = LAYOUT_VERTICAL_CODE;

    /**
     * 0 by default, 1 for "Always", 2 for "Never"; passed unchanged to the PrintDataEngine
     * constructor.
     */
    protected int useNative = 0;

    /**
     * When true, an instance leaving STATE_INITIALIZING with jobs goes to STATE_PAUSED2 instead of
     * STATE_PRINTING; readParameters sets it to false for any StartPaused value other than "yes".
     */
    private boolean startPaused = true;

    // set of PPE applets on this page
    public static Vector instances = new Vector();

    // the currently active instance
    public static PrintApplet activeInstance = null;

    // used for cleanup
    private TimerThread stopTimer;

    /**
     * Created by initPdeSession only after the engine initialises; cancelled when run exits by
     * either path.
     */
    private TimerThread housekeepTimer;

    /**
     * Changed only through setPrintState, which updateStatus calls first, so every display refresh
     * also records the state.
     */
    private int printState = STATE_INITIALIZING;
    /**
     * Last status string built by updateStatus; mouseEntered shows it again.
     */
    private String statusText = "";

    // instance vars

    private int ppeState = PPE_STATE_NEED;
    /**
     * Holds the last admin status from a query and stays set until another result overwrites it,
     * so an admin state persists across passes.
     */
    private int dataStatus = RESULT_NONE;
    /**
     * The active search; releaseSearch stops it before a new one replaces it.
     */
    protected DelayedQueryListener searchJob;

    /**
     * Null until initPdeSession runs; setPdeState, abortPde, updateStatus and the housekeeping
     * callback check for null, isPdeReady does not.
     */
    protected PrintDataEngine pde;

    /**
     * Only stored and returned through the JavaScript accessors.
     */
    private int pollTimeMs = DEFAULT_TIMEOUT_MS;

    // Threads
    public Thread printThread;

    // PDE state
    protected int pdeState;

    /**
     * Copied from each engine report in setControls; isCancelPending clears it once jobCount is 0
     * or lower.
     */
    protected boolean cancelPending;

    private boolean pausePending;

    // Printer information
    private PrinterInfo printerInfo = new PrinterInfo();

    // Host and user name
    private String host;
    /**
     * Read from the session's "user name" setting; it names both print service paths and is passed
     * to PrintJobs when jobs are added.
     */
    private String userName;

    // Interface with the communication layer
    protected Transport transport;

    // xfn names
    protected PrintServicePath printXfnName;

    protected ObjectPath printXfnNameAlt;
    /**
     * Stays null when the objectxfn parameter is missing.
     */
    protected String objectXfn;

    /**
     * start creates a new run thread only when this is null or dead; run clears it on normal exit
     * so a later start can launch another.
     */
    private Thread runThread;

    // buttons
    public ToggleButton pauseButton;

    /**
     * Disabled until updateStatus enables it in STATE_PRINTING or STATE_PAUSED2 with no cancel
     * pending.
     */
    public PushButton cancelButton;

    // set once the controls are built
    public boolean ready = false;

    // initialize all instances as inactive
    private boolean active = false;

    /**
     * tryActivate refuses an instance whose flag is false; destroy clears it.
     */
    private boolean enabled = true;

    // border parameters
    private int borderWidth = 1;

    /**
     * Top and bottom shadow colours for the buttons, white and black unless the parameters give
     * others.
     */
    private Color topShadowColor;
    private Color bottomShadowColor;

    /**
     * Zero insets from getInsets mean the absolute positions set in buildControls are measured
     * from the panel's edge.
     */
    private Insets insets = new Insets(0, 0, 0, 0);

    // Temp directories
    private String unixTempDir;
    /**
     * Like unixTempDir, null when its parameter is absent; read only when the engine is created.
     */
    private String windowsTempDir;

    // Print jobs
    private int jobCount = -1;
    /**
     * Null until the first successful query result; an error result drops it and sets jobCount to
     * 0.
     */
    private PrintJobs jobList;

    // session request
    SessionState request;

    /**
     * Set by start and cleared by deactivate; the run loop tests it only after being woken from
     * instances.wait.
     */
    private boolean running;

    /**
     * 4 after engine initialisation fails and 1 after the transport fails; recoverFromCantPrint
     * retries only for 4.
     */
    protected int errorState = 0;

    /**
     * One argument array reused by every message, so slots not overwritten keep earlier values.
     */
    protected Object[] messageArgs = new Object[4];

    public void mouseClicked(MouseEvent evt) {
    }

    /**
     * Shows the current status string whenever the pointer enters the applet; the other mouse
     * events do nothing.
     */
    public void mouseEntered(MouseEvent evt) {
        showStatus(statusText);
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }

    /**
     * Uses the same monitor that the run loops wait on, so membership changes cannot interleave
     * with an activation check.
     */
    protected static void addInstance(PrintApplet ppeApplet) {
        synchronized (instances) {
            instances.addElement(ppeApplet);
        }
    }

    /**
     * Removing an instance does not wake the waiting loops; destroy calls notifyInstances
     * afterwards.
     */
    protected static void removeInstance(PrintApplet ppeApplet) {
        synchronized (instances) {
            instances.removeElement(ppeApplet);
        }
    }

    /**
     * Called from run with the instances monitor already held, so the wait below releases it for
     * other threads. Instances outside the set, not applet-active or disabled get false; the
     * current active instance gets true; one whose JavaScript active flag is set takes over at
     * once. Otherwise the instance claims activity only when no instance is active or the active
     * one's applet is no longer active.
     */
    protected static boolean tryActivate(PrintApplet ppeApplet) {
        synchronized (instances) {
            if (instances.contains(ppeApplet)) {
                if (!ppeApplet.isActive()) {
                    return false;
                }
                if (!ppeApplet.getEnabled()) {
                    return false;
                }
                if (ppeApplet == activeInstance) {
                    return true;
                }
                if (ppeApplet.getActive()) {
                    setActiveInstance(ppeApplet);
                    return true;
                }
                // With other instances present, this waits up to 2 seconds, or until notifyAll, so
                // an instance flagged active can claim first.
                if (instances.size() > 1) {
					try {
						instances.wait(WAIT_TIMEOUT_MS);
					} catch (InterruptedException ex) {
					}
                }
                // Checked again after the wait because another instance may have taken over
                // meanwhile.
                if (activeInstance == null || !activeInstance.isActive()) {
                    setActiveInstance(ppeApplet);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Change the active tta-scotta client to the instance.  Deactivate the previously active client.
     * If the new client is the same as the old client, do nothing.
     *
     * @param ppeApplet The print applet instance to become the active instance.
     */
    private static void setActiveInstance(PrintApplet ppeApplet) {
        // Deactivating the previous instance clears its running flag, so its run loop exits the
        // next time it is woken; callers hold the instances monitor.
        if ((activeInstance != null) && (activeInstance != ppeApplet)) {
            activeInstance.deactivate();
        }
        
        activeInstance = ppeApplet;
    }

    /**
     * Wakes every run loop so each one re-runs tryActivate and its state processing.
     */
    protected static void notifyInstances() {
        synchronized (instances) {
            instances.notifyAll();
        }
    }

    protected void readParameters() {
        String value;
        // Turn on DebugLogging
        value = getParameter(PARAM_DEBUG_MASK);
        // A non-numeric DebugMask leaves the debug level unchanged and prints only the exception
        // name.
        if (value != null) {
            try {
                DebugLog.setLevel(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.out.println("NumberFormatException");
            }
        }

        // If neither name matches, useNative keeps its previous value.
        value = getParameter(PARAM_USE_NATIVE);
        if (value != null) {
            if (value.equalsIgnoreCase(USE_NATIVE_ALWAYS)) {
                useNative = 1;
            }
            if (value.equalsIgnoreCase(USE_NATIVE_NEVER)) {
                useNative = 2;
            }
        }

        // Set the background color
        setBackground(AwtHelper.getColorParam(
                    PARAM_HOST_BACKGROUND_COLOR,
					getParameter(PARAM_HOST_BACKGROUND_COLOR),
			"A6CAF0"));
        
        // Print Image Directory
        value = getParameter(PARAM_PRINT_IMAGE_DIR);
        // Without the parameter printImageDir stays null and is passed to the controls as it is.
        if (value != null) {
            printImageDir = value;
        }

        // Image parameters
        iconGap = AwtHelper.parseIntParam(PARAM_IMAGE_GAP, getParameter(PARAM_IMAGE_GAP), iconGap);
        // parseIntParam falls back to the current field value, 32 for the size and 1 for the gap.
        iconSize = AwtHelper.parseIntParam(PARAM_IMAGE_SIZE, getParameter(PARAM_IMAGE_SIZE), iconSize);
        // Layout style
        value = getParameter(PARAM_LAYOUT_STYLE);
        // Without the parameter the layout code keeps its default of 0.
        if (value != null) {
            if (value.equalsIgnoreCase(LAYOUT_VERTICAL_NAME)) {
                setLayoutStyle(LAYOUT_HORIZONTAL_CODE);
            } else {
                setLayoutStyle(LAYOUT_VERTICAL_CODE);
            }
        }

        value = getParameter(PARAM_START_PAUSED);
        // Any value other than "yes" in any case gives false; a missing parameter keeps the
        // default of true.
        if (value != null) {
            if (value.equalsIgnoreCase("yes")) {
                startPaused = true;
            } else {
                startPaused = false;
            }
        }
    }

    /**
     * Parameters are read before buildControls because the sizes, colours and image directory
     * shape the controls, and the instance joins the shared set only after its controls exist.
     */
    public void init() {
        String value;
        super.init();

        addMouseListener(this);

        readParameters();

        value = getParameter(PARAM_OBJECT_XFN);
        if (value != null) {
            objectXfn = value;
            // A missing objectxfn is logged only; init continues, and the session request then
            // carries a null application.
            DebugLog.log(4, "objectxfn: " + objectXfn);
        } else {
            DebugLog.log(2, "error: " + PARAM_OBJECT_XFN + " not set");
        }

        value = getParameter(PARAM_PRINTER_TYPE);
        if (value != null) {
            // setPrinterType also calls recoverFromCantPrint, which does nothing here because the
            // state is still STATE_INITIALIZING.
            setPrinterType(value);
        }

        /*
         * Initialise the various button parameters
         */
        topShadowColor = AwtHelper.getColorParam(PARAM_BUTTON_TOP_SHADOW,
                getParameter(PARAM_BUTTON_TOP_SHADOW), "FFFFFF");
        bottomShadowColor = AwtHelper.getColorParam(PARAM_BUTTON_BOTTOM_SHADOW,
                getParameter(PARAM_BUTTON_BOTTOM_SHADOW), "000000");
        borderWidth = AwtHelper.parseIntParam(PARAM_BORDER_WIDTH, getParameter(PARAM_BORDER_WIDTH), borderWidth);

        // 0 marks "not given", which buildControls replaces with the panel's size.
        width = AwtHelper.parseIntParam(PARAM_WIDTH, getParameter(PARAM_WIDTH), 0);
        height = AwtHelper.parseIntParam(PARAM_HEIGHT, getParameter(PARAM_HEIGHT), 0);

        // report a missing ASAD port
        if (asadPort <= 0) {
            // The message logs the raw ASADPort string, or an empty string when the parameter is
            // absent, along with the parameter name.
            DebugLog.log(1, "missing ASAD port number");
            String port = getParameter("ASADPort");
            messageArgs[0] = (port == null) ? "" : port;
            messageArgs[1] = "ASADPort";
            messageArgs[2] = Messages.getMessage("E0_InfAdm");
            Messages.logMessage("E3_BadPar", messageArgs);
        }
        value = getParameter(PARAM_PRINTER_NAME);
        if (value != null) {
            setPrinterName(value);
        }
        value = getParameter(PARAM_PRINTER_PORT_NAME);
        if (value != null) {
            setPrinterPort(value);
        }

        // Missing parameters store null.
        setUnixTempDir(getParameter(PARAM_UNIX_TEMP_DIR));
        setWindowsTempDir(getParameter(PARAM_WINDOWS_TEMP_DIR));

        host = getHostName();

        buildControls();

        addInstance(this);
    }

    public Insets getInsets() {
        return insets;
    }

    /**
     * Centres three equal squares in the panel with absolute positions. For example, iconSize 32,
     * gap 1 and width 200 give a required width of 3*32 + 2*1 = 98 and a left pad of (200 - 98) /
     * 2 = 51. A panel smaller than the required size gives a negative pad, which is clamped to 0.
     */
    private void buildControls() {
        Dimension panelSize;
        Dimension requiredSize;
        int performPadLeftSize;

        statusIcon = new PrinterIcon(this, printImageDir, iconSize, iconSize, getBackground(), 
                                     0);
        statusIcon.setSize(iconSize, iconSize);               
        pauseButton = new ToggleButton(this, printImageDir, false, true, 
                iconSize, iconSize, borderWidth, getBackground(),
                IMG_PAUSE_ENABLED, IMG_PAUSE_DISABLED, topShadowColor,
			bottomShadowColor);
        // Both listeners receive this applet twice; the buttons start disabled, and updateStatus
        // enables them according to the state.
        PauseItemListener pauseListener = new PauseItemListener(this, this);
        pauseButton.setEnabled(false);
        pauseButton.addItemListener(pauseListener);
        cancelButton = new PushButton(this, printImageDir, false, true, iconSize,
                iconSize, borderWidth, getBackground(),
                IMG_CANCEL_ENABLED, IMG_CANCEL_DISABLED, topShadowColor,
			bottomShadowColor);
        cancelButton.setEnabled(false);
        CancelButtonListener cancelListener = new CancelButtonListener(this, this);
        cancelButton.addActionListener(cancelListener);

        // where to put things
        panelSize = this.getSize();
        if (width == 0) {
            width = panelSize.width;
        }
        if (height == 0) {
            height = panelSize.height;
        }

        if (layoutStyle == LAYOUT_VERTICAL_CODE) {
            // Layout code 0 places the three squares side by side, so the width is three icons
            // plus two gaps; any other code stacks them.
            requiredSize = new Dimension(3 * iconSize + (2 * iconGap), iconSize);
        } else {
            requiredSize = new Dimension(iconSize, 3 * iconSize + (2 * iconGap));
        }
        performPadLeftSize = (width - requiredSize.width) / 2;
        int left = (performPadLeftSize < 0) ? 0 : performPadLeftSize;

        int performPadTopSize = (height - requiredSize.height) / 2;
        int top = (performPadTopSize < 0) ? 0 : performPadTopSize;

        // With no layout manager the setSize and setLocation calls below fully decide placement,
        // and the sizes are set again after add.
        setLayout(null);
        add(statusIcon);
        add(pauseButton);
        add(cancelButton);

        statusIcon.setSize(iconSize, iconSize);
        pauseButton.setSize(iconSize, iconSize);
        cancelButton.setSize(iconSize, iconSize);

        int x = left;
        int y = top;

        if (layoutStyle == LAYOUT_VERTICAL_CODE) {
            statusIcon.setLocation(x, y);
            x += (iconSize + iconGap);
            pauseButton.setLocation(x, y);
            x += (iconSize + iconGap);
            cancelButton.setLocation(x, y);
        } else {
            statusIcon.setLocation(x, y);
            y += (iconSize + iconGap);
            pauseButton.setLocation(x, y);
            y += (iconSize + iconGap);
            cancelButton.setLocation(x, y);
        }

        // setControls ignores engine reports until this is true, because it touches the buttons.
        ready = true;
    }

    /**
     * Starts the engine on a new thread unless one is printing and the engine is neither gone nor
     * in error. jobList is read without a null check, and when it has no ready jobs no thread
     * starts.
     */
    private void startPrintProcess() {
        DebugLog.log(4, "startPPE state: " + STATE_NAMES[printState] + " pde state:  " + PrintJobHost.PDE_STATE_NAMES[pdeState]);
        if (printState == STATE_PRINTING && (pdeState != PrintJobHost.STATE_THREAD_GONE && pdeState != PrintJobHost.STATE_ERROR)) {
            DebugLog.log(8, "startPPE err. Already printing-ignoring");
            return;
        }
        if (jobList.countReady() > 0) {
            // The engine gets a copy of the list as its working queue, plus the shared list
            // itself.
            PrintJobs freshJobs = new PrintJobs(jobList);
            pde.setJobQueues(freshJobs, jobList);
            DebugLog.log(4, "startPPE with jobs:");
            freshJobs.dump();
            printThread = new Thread(pde, new String("Print(pde)" + instanceNumber));
            printThread.start();
        }
    }

    protected void prepareRequest() {

        // Builds the request returned by getSessionData: the host name as application path, an
        // empty host, state 0, asadPort passed to setRetryCount, and objectXfn as the application.
        request = new SessionState();
        request.setApplicationPath(host);
        request.setHost("");
        request.setState(0);
        request.setRetryCount(asadPort);

        request.setApplication(objectXfn);

    }

    protected void setLayoutStyle(int style) {
        layoutStyle = style;
    }

    protected void initPde() throws SecurityException {

        // On failure a connection type of 4 is recorded unless one already exists, and errorState
        // 4 lets recoverFromCantPrint restart the search later.
        if (!initPdeSession()) {
            DebugLog.log(1, "initPDE failed");

            if (!printerInfo.hasConnectionType()) {
                printerInfo.setConnectionType(4);
            }

            updateStatus(STATE_CANTPRINT);
            errorState = 4;
            return;
        }
        updateStatus(printState);
    }

    /**
     * Returns false when creating the transport throws, recording connection type 1 unless one
     * exists, or when the user name is null; otherwise it sets serverVersion and both print
     * service paths.
     */
    private boolean connectTransport() {
        DebugLog.log(2, "Getting transport, host: " + host + " asadPort:" + asadPort);
        try {
            transport = createTransport(this);
            onTransportCreated();
            setTransport(transport);
        } catch (Exception e) {
            DebugLog.log(1, "Cannot get transport");
            if (!printerInfo.hasConnectionType()) {
                printerInfo.setConnectionType(1);
            }
            return false;
        }

        // The three session numbers joined with dots are parsed; for example "3.30.1" gives 300000
        // + 30000 + 0 + 1 = 330001.
        serverVersion = parseVersion(transport.getSessionInfo().getMajorVersion() + "."
                + transport.getSessionInfo().getMinorVersion() + "."
                + transport.getSessionInfo().getBuildVersion());
        DebugLog.log(2, "Print: serverVersion=" + serverVersion);

        userName = transport.getSessionInfo().getSetting("user name", "");
        DebugLog.log(2, "Create PrintXFNName with userName " + userName);

        // A null user name counts as a failed connection in run.
        if (userName == null) {
            return false;
        }
        printXfnName = new PrintServicePath(userName, 1052);
        printXfnNameAlt = new PrintServicePath(userName, 1009);
        return true;
    }

    protected boolean initPdeSession() throws SecurityException {
        /*
         * Set up pde and housekeeping thread
         */
        DebugLog.log(2, "Print: initPDE serverVersion=" + serverVersion);
        // The engine takes the printer info, temp directories, native mode, transport and
        // firewall-traversal flag as they are now; later setter calls change only this applet's
        // fields.
        pde = new PrintDataEngine(this, printerInfo, unixTempDir, windowsTempDir,
                useNative, transport, isFirewallTraversal());
        pde.setServerVersion(serverVersion);
        // When initialise fails no housekeeping timer is created, so run has nothing to cancel.
        if (!pde.initialise()) {
            return false;
        }
        DebugLog.log(4, "Print: set Housekeep timer " + HOUSEKEEP_INTERVAL_MS / 1000 + " seconds");
        housekeepTimer = new TimerThread(this, HOUSEKEEP_INTERVAL_MS, true, "PrintHousekeepTimer");
        return true;
    }

    public boolean isPdeReady() {
        // Needs initPdeSession to have run first; pde is not checked for null here.
        return pde.modifyWebtopSession();
    }

    public void start() {
        // Cancelling a pending stop timer keeps a quick stop and start from deactivating the
        // instance.
        super.start();
        cancelTimer();
        if (runThread == null || !runThread.isAlive()) {
            running = true;
            runThread = new Thread(this, new String("Print_" + instanceNumber));
            runThread.start();
        }
    }

    public void stop() {
        // Deactivation is deferred for STOP_TIMER_MS; onTimerFired does it unless start cancels
        // the timer first.
        cancelTimer();
        stopTimer = new TimerThread(this, STOP_TIMER_MS, false, "PrintTimer");
        super.stop();
    }

    /**
     * Setup runs once per run thread: connect, pause the transport, load the images, create the
     * engine, and resume the transport on both the failure exit and the loop path. The loop then
     * holds the instances monitor, processes state only when this instance is active, and waits
     * indefinitely until a notifyAll.
     */
    public void run() {

        // Returns at once when waitForProxy reports true, before any transport or engine is
        // created.
        if (waitForProxy()) {
            return;
        }

        try {
            Thread.currentThread().sleep(2500);  // 2.5 sec
        } catch (InterruptedException ex) {
        }

        /*
         * Connect the transport
         */
        boolean transportConnected = connectTransport();
        DebugLog.log(2, "Print.run: serverVersion=" + serverVersion);

        if (transport != null) {
            // pause(30000) is balanced by the resume calls on the failure exit and before the
            // loop.
            transport.pause(30000); // 30secs
        }

        // On Windows all three loads start before any wait; elsewhere each control finishes
        // loading before the next begins.
        if (PlatformInfo.getOsFamilyId() == PlatformInfo.OS_WINDOWS) {
            statusIcon.startLoading();
            pauseButton.startLoading();
            cancelButton.startLoading();
            statusIcon.waitUntilReady();
            pauseButton.waitUntilReady();
            cancelButton.waitUntilReady();
        } else {
            statusIcon.startLoading();
            statusIcon.waitUntilReady();
            pauseButton.startLoading();
            pauseButton.waitUntilReady();
            cancelButton.startLoading();
            cancelButton.waitUntilReady();
        }

        updateStatus(STATE_INITIALIZING);

        /*
         * Create PDE and housekeeping thread
         */
        try {
            initPde();
        } catch (SecurityException se) {
            // A SecurityException from engine setup records connection type 2 and logs the
            // privilege message with the connection description and the exception text.
            printerInfo.setConnectionType(2);
            messageArgs[0] = printerInfo.describeConnection();
            messageArgs[1] = se.toString();
            messageArgs[2] = Messages.getMessage("E0_InfAdm");
            Messages.logMessage("E3_Priv", messageArgs);
            updateStatus(STATE_CANTPRINT);
        }

        /*
         * Sit in the loop.
         */
        if (!running || !transportConnected) {
            // running may already be false if the instance was deactivated during setup, and that
            // case takes this exit too.
            DebugLog.log(1, "initAsad failed");

            if (!printerInfo.hasConnectionType()) {
                printerInfo.setConnectionType(1);
            }

            updateStatus(STATE_CANTPRINT);
            errorState = 1;

            if (transport != null) {
                transport.resume();
            }
            if (housekeepTimer != null) {
                housekeepTimer = housekeepTimer.cancel();
            }
            return;
        }

        transport.resume();

        while (running) {
            synchronized (instances) {
                // Activation and state processing both run under the monitor; instances.wait
                // releases it until notifyWaiters, notifyInstances or another notifyAll wakes the
                // loop.
                if (tryActivate(this)) {
                    doStateProcessing();
                }
                try {
                    instances.wait();
                } catch (InterruptedException ex) {
                	
                }
            }
        }

        // After the loop, transport and runThread are cleared so a later start builds a fresh run
        // thread.
        if (housekeepTimer != null) {
            housekeepTimer = housekeepTimer.cancel();
        }
        transport = null;
        runThread = null;
    }

    /**
     * Same wake-up as notifyInstances; the engine callback, query results and the pause and cancel
     * actions use it to get the loop to recompute the state.
     */
    public void notifyWaiters() {
        synchronized (instances) {
            instances.notifyAll();
        }
    }

    /**
     * Returns true only when a stop timer was pending.
     */
    protected boolean cancelTimer() {
        // stopTimer is replaced by the value returned from cancel.
        if (stopTimer != null) {
            stopTimer = stopTimer.cancel();
            return true;
        }
        return false;
    }

    //
    // PrintJobHost interface
    //
    public void setPdeState(int state) {
        // Does nothing before the engine exists; the state name is looked up for logging only.
        if (pde != null) {
            DebugLog.log(4, "setting PDE to " + PrintJobHost.PDE_STATE_NAMES[state]);
            pde.setState(state);
        }
    }

    /**
     * Like setPdeState, but also hands the engine the print thread to abort.
     */
    public void abortPde(int state, Thread ppeThread) {
        if (pde != null) {
            DebugLog.log(4, "ABORT by setting PDE to " + PrintJobHost.PDE_STATE_NAMES[state]);
            pde.setState(state, ppeThread);
        }
    }

    public int getPdeState() {
        return pdeState;
    }

    public boolean isCancelPending() {
        // Has a side effect: with no ready jobs, including -1 before the first list, the pending
        // cancel is cleared before it is returned.
        if (jobCount <= 0) {
            cancelPending = false;
        }
        return cancelPending;
    }

    public boolean isPausePending() {
        return pausePending;
    }

    protected void setCancelPending(boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    protected void setPausePending(boolean pausePending) {
        this.pausePending = pausePending;
    }

    /**
     * Engine callback. The pending flags are stored on every call, but a repeated state returns
     * early unless it is STATE_ERROR or STATE_RUNNING. Code 1 shows printing and enables pause
     * unless a cancel is pending; 3 shows paused and enables both buttons; 6 and 9 recount ready
     * jobs and redraw, and 6 also re-enables pause; 10 and 11 release the print thread.
     */
    public void setControls(int pdeState, boolean cancelPending, boolean pausePending) {
        // controls not built yet
        if (!ready) {
            return;
        }

        this.cancelPending = cancelPending;
        this.pausePending = pausePending;
        DebugLog.log(4, "notifyState PDE" + " from:" + PrintJobHost.PDE_STATE_NAMES[this.pdeState] + " to:" + PrintJobHost.PDE_STATE_NAMES[pdeState] + " cancelPending:" + this.cancelPending + " pausePending:" + this.pausePending);
        if (this.pdeState == pdeState && this.pdeState != PrintJobHost.STATE_ERROR && this.pdeState != PrintJobHost.STATE_RUNNING) {
            return;
        }

        this.pdeState = pdeState;

        switch (pdeState) {

            case 1:
                updateStatus(STATE_PRINTING);
                /* 
                 * Pausing is only offered while no cancel is pending.
                 */
                if (!isCancelPending()) { 
                    pauseButton.setEnabled(true);
                }
                break;

            case 3:
                updateStatus(STATE_PAUSED2);
                pauseButton.setEnabled(true);
                cancelButton.setEnabled(true);
                break;

            case 6:
                /*
                 * Re-enable the pause button.
                 */
                pauseButton.setEnabled(true);

                if (jobList != null) {
                    jobCount = jobList.countReady();
                }
                updateStatus(printState);
                break;

            case 9:

                if (jobList != null) {
                    jobCount = jobList.countReady();
                }
                updateStatus(printState);
                break;

            case 11:
            case 10:
                // Dropping printThread and returning to NEED lets the next processPrinting pass
                // start a new engine thread; the wake-up makes that pass happen.
                printThread = null;
                ppeState = PPE_STATE_NEED;
                notifyWaiters(); 
                break;
            default:
                break;
        }
    }

    public Applet getApplet() {
        return this;
    }

    /**
     * A state is sent to the server only when it differs from the last reported one, which is
     * static and shared by all instances, and is not STATE_PRINTING. lastReportedState is updated
     * even when the server is 3.30 or older or there is no transport, so that state is not sent
     * later.
     */
    protected void setPrintState(int newState) {

        DebugLog.log(4, "STATE Set from " + STATE_NAMES[printState] + " to  " + STATE_NAMES[newState]);

        printState = newState;
        if ( (newState != lastReportedState) && (newState != STATE_PRINTING) ) {
            lastReportedState = newState;
            
            // report the state to servers newer than 3.30
            if (this.serverVersion > VERSION_3_30) {
                Hashtable properties = new Hashtable();
                // The property value is the numeric state code, for example "5" for
                // STATE_ADMINPAUSED.
                properties.put( PRINT_STATE_KEY, Integer.toString(printState));
                if (this.transport != null) {
                    this.transport.sendProperties( properties, false, true );
                }
            } 
        }
    }

    public int getState() {
        return printState;
    }

    /**
     * Order: abort the print thread with PDE state 2, stop the search, end the run loop, then
     * leave the shared set. The run loops are then always woken.
     */
    public void destroy() {
        DebugLog.log(4, "Print.destroy()");
        if (printThread != null) {
            abortPde(2, printThread);
        }
        releaseSearch();
        deactivate();
        removeInstance(this);

        // This class overrides setEnabled to store the flag only, so the effect is that
        // tryActivate refuses this instance from now on.
        setEnabled(false);
        cancelTimer();
        // Wakes the other run loops so one of them can become active in place of this instance.
        notifyInstances();

        super.destroy();
    }

    /**
     * Unregisters from the transport and clears running; the run loop exits only after a notify
     * wakes it.
     */
    protected void deactivate() {
        DebugLog.log(4, "Print.deactivate()");
        if (transport != null) {
            transport.removeListener(this);
        }

        running = false;
    }

    /**
     * Query callback; entries must not be null. Error 8 sets the array-error status. Error 0
     * stores admin unless it is -1, then removes the entries when type is 2, or else creates or
     * extends the job list. Error 21 and any other error drop the list, set jobCount to 0 and show
     * STATE_CANTPRINT. Always returns true.
     */
    public boolean onQueryResult(DelayedQueryListener job, int type,
                                 Vector entries, int err, int admin) {
        DebugLog.log(4, "DataAvailable called err= " + err + " admin=" + admin + " results.size=" + entries.size() + " eventType=" + type);
        if (err == 8) {
            setDataStatus(RESULT_THREE);
        } else if (err == 0) {
            if (admin != -1) {
                setDataStatus(admin);
            }
            // Type 2 with no list yet changes nothing, and jobCount keeps its old value.
            if (type == 2) {
                // Remove the reported jobs
                if (jobList != null) {
                    jobList.removeJobs(entries);
                }
            } else if (jobList == null) {
                /*
                 * Fresh list, first time
                 */
                jobList = new PrintJobs(entries, userName);
            } else {
                jobList.addJobs(entries, userName);
            }

            if (jobList != null) {
                jobCount = jobList.countReady();
                jobList.dump();
            }
        } else if (err == 21) {
            DebugLog.log(4, "**** DataAvailable: permission denied");
            jobList = null;
            jobCount = 0;
            updateStatus(STATE_CANTPRINT);
        } else {
            DebugLog.log(4, "**** DataAvailable  searchDeregistered? - got err " + err);
            jobList = null;
            jobCount = 0;
            updateStatus(STATE_CANTPRINT);
        }

        DebugLog.log(4, "**** DataAvailable, state, next: " + printState + ", " + computeNextState());

        // If the computed next state differs, the run loop is woken to act on it; otherwise only
        // the display is refreshed with the new count.
        if (printState != computeNextState()) {
            notifyWaiters();
        } else {
            updateStatus(printState);
        }

        return true;
    }

    /**
     * Transitions into or out of printing go to processStateChange. From STATE_INITIALIZING,
     * staying there starts the job search, whose results arrive through onQueryResult. Moving to
     * STATE_PAUSED2 selects the pause button, so later computeNextState calls keep returning
     * paused; for example startPaused with 3 jobs gives STATE_PAUSED2.
     */
    private void doStateProcessing() {
        int nextState = computeNextState();

        DebugLog.log(4, "Print.doStateProcessing(old,new): " + STATE_NAMES[printState] + ", " + STATE_NAMES[nextState] + " numJobs: " + jobCount);

        if (printState == STATE_PRINTING || nextState == STATE_PRINTING) {
            processStateChange(printState, nextState);
        } else {

            switch (printState) {
                case STATE_INITIALIZING:

                    switch (nextState) {
                        case STATE_INITIALIZING:
                            startJiveSearch();
                            updateStatus(printState);
                            return;

                        case STATE_PAUSED2:
                            pauseButton.setSelected(true);
                            break;
                    }
                    updateStatus(nextState);

                    break;

                default:
                    updateStatus(nextState);
                    break;
            }
            updateStatus(printState);
        }
    }

    /**
     * Leaving printing records the new state, and staying in or entering printing runs
     * processPrinting.
     */
    private void processStateChange(int oldState, int newState) {
        DebugLog.log(4, "doPrintStateProc from " + oldState + " to " + newState);
        
        switch (oldState) {
            case STATE_PRINTING:
                
                switch (newState) {
                    case STATE_PRINTING:
                        break;
                    default:
                        updateStatus(newState);
                }
        }

        if (newState == STATE_PRINTING) {
            processPrinting();
        }
    }

    private void processPrinting() {

        // Once the engine thread is gone, the next pass needs a new print process.
        if (pdeState == PrintJobHost.STATE_THREAD_GONE) {
            ppeState = PPE_STATE_NEED;
        }

        // NEED becomes HAVE and starts printing, HAVE becomes BUSY, and BUSY stays BUSY until
        // setControls or a gone engine resets it to NEED.
        switch (ppeState) {

            case PPE_STATE_HAVE:
                DebugLog.log(8, "Print.processPrinting: have PPE");
                ppeState = PPE_STATE_BUSY;
                break;

            case PPE_STATE_NEED:
                DebugLog.log(8, "Print.processPrinting: need PPE");
                ppeState = PPE_STATE_HAVE;
                startPrintProcess();
                break;

            default:
                break;
        }
        updateStatus(printState);
    }

    /**
     * Admin status is checked first, with RESULT_TWO before RESULT_ONE before RESULT_THREE, and
     * jobCount is refreshed from the list as a side effect. Then STATE_INITIALIZING maps a count
     * of -1 to itself, 0 to ready, and more to paused or printing; STATE_CANTPRINT stays put. The
     * other states check a pending cancel, then the pause button, then the job count; for example
     * pause selected with 0 jobs gives STATE_OFFLINE.
     */
    private int computeNextState() {

        if (dataStatus == RESULT_TWO) {
            return STATE_ADMINDISABLED;
        }
        if (dataStatus == RESULT_ONE) {
            return STATE_ADMINPAUSED;
        }

        if (dataStatus == RESULT_THREE) {
            return STATE_ARRAY_ERRORED;
        }

        /*
         * State processing
         */
        if (jobList != null) {
            jobCount = jobList.countReady();
        }

        switch (printState) {

            case STATE_INITIALIZING:
                // Here the RESULT constants are compared as job counts: -1 means no list has
                // arrived yet and 0 means an empty one.
                switch (jobCount) {
                    case RESULT_NONE:
                        return STATE_INITIALIZING;
                    case RESULT_OK:
                        return STATE_READY;
                    default:
                        if (startPaused) {
                            return STATE_PAUSED2;
                        }
                        return STATE_PRINTING;
                }

            case STATE_CANTPRINT:

                /*
                 * Let the Pause or Cancel button revive us
                 */
                return printState;

            case STATE_PRINTING:
            case STATE_PAUSED2:
            case STATE_ADMINDISABLED:
            case STATE_OFFLINE:
            case STATE_ADMINPAUSED:
            case STATE_READY:
            case STATE_ARRAY_ERRORED:

                // A pending cancel overrides the pause button so the engine keeps running while
                // the cancel is carried out.
                if (isCancelPending()) {
                    if (jobCount > 0) {
                        return STATE_PRINTING;
                    }
                    return STATE_READY;
                }

                if (pauseButton.isSelected()) {
                    if (jobCount > 0) {
                        return STATE_PAUSED2;
                    }
                    return STATE_OFFLINE;
                }

                if (jobCount > 0) {
                    return STATE_PRINTING;
                }

                return STATE_READY;

            // Any state not listed keeps its current value and is logged.
            default:
                DebugLog.log(8, "Print.nextState: unhandled state: " + STATE_NAMES[printState]);
                return printState;
        }
    }

    //
    // SessionContext interface
    //
    public void configure(String title, int state, String message, int timeout, int layout,
            int panel, int text) {
        // Session dialog callbacks only write to the debug log.
        DebugLog.log(4, "ISession timedProgress: id " + title + " state " + state
                + " timeout " + timeout + " action " + layout + " -" + message);
    }

    public void showMessage(int state, String message) {
        DebugLog.log(4, "ISession progress(success is " + 2 + " ) state is "
                + state + " msg: " + message);
    }

    /**
     * Starting a session dialog does nothing and never throws here.
     */
    public void startSession(BaseDialog base) throws LaunchException {
        DebugLog.log(4, "ISession addDialog");
    }

    public void removeTimer() {
        DebugLog.log(4, "ISession removeTimer");
    }

    /**
     * Returns the frame that encloses this applet, found by AwtHelper.
     */
    public Frame getParentFrame() {
        return (AwtHelper.getEnclosingFrame(this));
    }

    public void releaseResources() {
    }

    /**
     * Returns the request built by prepareRequest, or null if it has not been called.
     */
    public SessionState getSessionData() {
        return request;
    }

    public String getParameter2(String paramName) {
        return TextUtil.getAppletParameter(this, paramName);
    }

    private void setDataStatus(int status) {
        dataStatus = status;
    }

    /**
     * Stops the current query and clears the reference; with no search it does nothing.
     */
    private void releaseSearch() {
        if (searchJob != null) {
            searchJob.stopQuery();
            searchJob = null;
        }
    }

    /**
     * Replaces any running search with one for objects of either class in the filter, passing this
     * applet as the callback. Without a transport no new search starts, but the old one is still
     * stopped.
     */
    public void startJiveSearch() {
        DebugLog.log(8, "doJiveSearch Sending");
        releaseSearch();
        if (transport != null) {
            searchJob = new DelayedQueryListener(this, transport, printXfnName,
                    new SearchSpec(false, 1,
                    "(|(objectclass=scottaprintjob)(objectclass=tfncomponent))"));
        }
        DebugLog.log(8, "doJiveSearch done");
    }

/**
 * Records the state, builds the status text for it (or for STATE_CANCEL while a cancel is
 * pending), enables the buttons according to the recorded state rather than the displayed one, and
 * updates the icon and the status line. Most state changes pass through here.
 */
private void updateStatus(int newState) {
        int displayState;

        /*
         * Show the cancel state while a cancel is pending.
         */
        setPrintState(newState);
        // The substitution affects only the text; printState has already been set to the real
        // state.
        if (isCancelPending()) {
            newState = STATE_CANCEL;
        }
        /*
         * Set the status string to describe the state
         */
        displayState = newState;

        switch (displayState) {

            case STATE_INITIALIZING:
                statusText = Messages.getMessage("I0_Init");
                break;

            case STATE_READY:
                // The printer name fills the first message argument, and the printer info is
                // handed this applet.
                messageArgs[0] = printerInfo.getName();
                statusText = Messages.formatMessage("I1_Ready", messageArgs);
                if (printerInfo != null) {
                    printerInfo.setApplet(this);
                }
                break;

            case STATE_PRINTING:
                {
                    // With no engine, or a null or empty job printer name, the one-argument
                    // message is used; otherwise the queue name becomes the second argument.
                    String queueName = null;
                    if (pde != null) {
                        queueName = pde.getJobPrinterName();
                    }
                    messageArgs[0] = Integer.toString(jobCount);
                    if (queueName == null || queueName.equals("")) {
                        statusText = Messages.formatMessage("I1_Printing", messageArgs);
                    } else {
                        messageArgs[1] = queueName;
                        statusText = Messages.formatMessage("I2_Printing", messageArgs);
                    }
                }
                break;

            case STATE_PAUSED2:
                messageArgs[0] = Integer.toString(jobCount);
                statusText = Messages.formatMessage("I1_Paused", messageArgs);
                break;

            case STATE_ADMINDISABLED:
                statusText = Messages.getMessage("I0_AdmDis");
                break;

            case STATE_ADMINPAUSED:
                messageArgs[0] = Integer.toString(jobCount);
                statusText = Messages.formatMessage("I1_AdmPaused", messageArgs);
                break;


            case STATE_ARRAY_ERRORED:  
                statusText = Messages.getMessage("E0_TempConn");
                break;

            case STATE_OFFLINE:
                statusText = Messages.getMessage("I0_Offline");
                break;

            case STATE_CANCEL:
                statusText = Messages.getMessage("I0_Cancel");
                break;

            case STATE_CANTPRINT:
                // A recorded connection type gives its description; otherwise the message lists
                // printer name, port, type and driver.
                if (printerInfo.hasConnectionType()) {
                    statusText = printerInfo.describeConnection();
                } else {
                    messageArgs[0] = printerInfo.getName();
                    messageArgs[1] = printerInfo.getPortName();
                    messageArgs[2] = getPrinterType();
                    messageArgs[3] = printerInfo.getDriver();
                    statusText = Messages.formatMessage("I4_Cant", messageArgs);
                }
                break;

            default:
                statusText = Messages.getMessage("E0_Err");
        }

        /*
         * Enable the buttons as necessary
         */
        switch (printState) {

            case STATE_INITIALIZING:
            case STATE_CANTPRINT:
                cancelButton.setEnabled(false);
                pauseButton.setEnabled(false);
                break;

            case STATE_READY:
            case STATE_OFFLINE:
            case STATE_ADMINPAUSED:
            case STATE_ADMINDISABLED:
            case STATE_ARRAY_ERRORED:
                cancelButton.setEnabled(false);
                pauseButton.setEnabled(true);
                break;

            case STATE_PRINTING:
            case STATE_PAUSED2:
                // While a cancel is pending the buttons keep their current state, which
                // cancelCurrentJob has already set to disabled.
                if (!isCancelPending()) {
                    cancelButton.setEnabled(true);
                    pauseButton.setEnabled(true);
                }
                break;
            default:
                break;
        }

        if (statusIcon != null) {

            // isCancelPending is called again, after the text switch, to choose between the cancel
            // image and the print state.
            statusIcon.setState(isCancelPending() ? STATE_CANCEL : printState);
        }
        PrintApplet.this.showStatus(statusText);
    }

    // forces reconstruction of the status string
    public void refreshStatus() {
        this.updateStatus(printState);
    }

    /**
     * Applet.showStatus goes through the applet context, so the call is skipped when there is no
     * context.
     */
    public void showStatus(String str) {
        AppletContext context;
        context = getAppletContext();
        if (context == null) {
            return;
        }
        super.showStatus(str);
    }

    /**
     * Retries only when STATE_CANTPRINT came from an engine setup failure (errorState 4) and the
     * printer info reports a known printer; the state returns to STATE_INITIALIZING and the search
     * restarts.
     */
    public void recoverFromCantPrint() {
        if ((getState() == STATE_CANTPRINT) && (errorState == 4)) {
            /*
             * Restart the search once the printer is known
             */
            if (printerInfo != null && printerInfo.isPrinterKnown()) {
                updateStatus(STATE_INITIALIZING);
                startJiveSearch();
            }
        }
    }

    /*
     * TimerCallback
     */
    public void onTimerFired(TimerThread sender) {
        // The stop timer deactivates the instance and wakes the loops so its run thread can exit;
        // the housekeeping timer asks the engine to finish its printer work.
        if (sender == stopTimer) {
            cancelTimer();
            deactivate();
            notifyInstances();
        }
        if (sender == housekeepTimer) {
            DebugLog.log(4, "Print.doHousekeeping at " + System.currentTimeMillis() / 1000);
            if (pde != null) {
                pde.finishPrinter();
            }
        }
    }

    /*
     * JavaScript API
     */
    public final int getPrintState() {
        // JavaScript accessors follow; this returns the recorded state code, never STATE_CANCEL.
        return printState;
    }

    public final int countJobs() {
        // -1 until the first job list arrives.
        return jobCount;
    }

    /**
     * Returns false in the initializing, admin, array-error and cannot-print states or when the
     * pause button is inactive, and true without change when the button already matches. Selecting
     * asks the engine to pause; clearing asks it to restart. The loop is then woken so
     * computeNextState sees the new button state.
     */
    public final boolean setPausedState(boolean paused) {

        if (this.printState == STATE_INITIALIZING || this.printState == STATE_ADMINPAUSED || this.printState == STATE_ADMINDISABLED || this.printState == STATE_ARRAY_ERRORED || this.printState == STATE_CANTPRINT) {
            return false;
        }
        if (!pauseButton.isActive()) {
            return false;
        } else {
            if (pauseButton.isSelected() == paused) {
                return true;
            }

            pauseButton.setSelected(paused);

            if (pauseButton.isSelected()) {
                setPdeState(PrintJobHost.STATE_PAUSE_REQUESTED);
            } else {

                // When the engine is already paused, pause is disabled until a later engine report
                // re-enables it.
                if (getState() == STATE_PAUSED2 && getPdeState() == PrintJobHost.STATE_PAUSED) {
                    pauseButton.setEnabled(false);
                }
                setPdeState(PrintJobHost.STATE_RESTART);
            }
            notifyWaiters();
            return true;
        }
    }

    /**
     * Returns false if the cancel button is inactive; otherwise both buttons are disabled, the
     * engine is asked to cancel, and the loop is woken.
     */
    public final boolean cancelCurrentJob() {

        DebugLog.log(4, "cancelCurrentJob called " + STATE_NAMES[getState()] + " pde state: " + PrintJobHost.PDE_STATE_NAMES[getPdeState()]);
        if (!cancelButton.isActive()) {
            DebugLog.log(4, "cancelCurrentJob - failed");
            return false;
        }

        cancelButton.setEnabled(false);
        pauseButton.setEnabled(false);
        setPdeState(PrintJobHost.STATE_CANCEL_REQUESTED);
        notifyWaiters();
        DebugLog.log(4, "cancelCurrentJob - success");
        return true;
    }

    /**
     * An instance flagged active takes over at once in tryActivate; the notify makes every loop
     * re-check.
     */
    public final void setActive(boolean b) {
        active = b;
        notifyInstances();
    }

    public final boolean getActive() {
        return active;
    }

    public final boolean setPollSeconds(int seconds) {
        // The multiplication is in int, so values above 2147483 seconds wrap around.
        pollTimeMs = seconds * 1000;
        return true;
    }

    public final int getPollSeconds() {
        // Integer division, so the default 10000 ms gives 10.
        return pollTimeMs / 1000;
    }

    public final boolean setPrinterType(String type) {
        printerInfo.setPrinterType(type);
        // Returns false when the printer info reports "Unknown" in any case, then gives a stalled
        // instance a chance to recover.
        boolean ret = !printerInfo.getPrinterType().equalsIgnoreCase("Unknown");

        recoverFromCantPrint();

        return ret;
    }

    public final String getPrinterType() {
        return printerInfo.getPrinterType();
    }

    /**
     * Stores the flag only, without calling the component's own setEnabled.
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public final boolean setPrinterName(String name) {
        // Unlike the type and port setters, a name change does not try to recover from
        // STATE_CANTPRINT.
        printerInfo.setName(name);
        return true;
    }

    public final String getPrinterName() {
        return printerInfo.getName();
    }

    public final boolean setPrinterPort(String port) {
        // A new port may be what makes the printer known, so recovery is attempted.
        printerInfo.setPortName(port);
        recoverFromCantPrint();
        return true;
    }

    public final String getPrinterPort() {
        return printerInfo.getPortName();
    }

    public final PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public final boolean setUnixTempDir(String dirString) {
        // Read when initPdeSession builds the engine; setting it afterwards changes only this
        // field.
        unixTempDir = dirString;
        return true;
    }

    public final String getUnixTempDir() {
        return unixTempDir;
    }

    public final boolean setWindowsTempDir(String dirString) {
        windowsTempDir = dirString;
        return true;
    }

    public final String getWindowsTempDir() {
        return windowsTempDir;
    }

    /**
     * Converts the server version string into a number: the major version times 100000,
     * the first two digits after the first dot times 10000 and 1000, plus the part after
     * the second dot.
     * @param raw The version string reported by the session.
     * @return the version as a number, or 0 if it cannot be parsed.
     */
    protected static final int parseVersion(String raw) {
        try {
            // Worked example: "3.22.5" gives 300000 + 20000 + 2000 + 5 = 322005.
            int dotIndex = raw.indexOf('.');
            // With no dot, or a leading dot, the whole string is parsed unscaled: "4" gives 4, and
            // ".5" fails and gives 0.
            if (dotIndex < 1) {
                return Integer.parseInt(raw);
            }
            int answer = 100000 * Integer.parseInt(raw.substring(0, dotIndex));

            // "3." gives 300000.
            if (raw.length() == dotIndex + 1) {
                return answer;
            }

            int dot2Index = raw.indexOf('.', dotIndex + 1);

            // No second dot makes dot2Index -1, and a minor part shorter than two digits also
            // fails this test, so both "3.30" and "3.1.2" give only 300000.
            if (dot2Index - (dotIndex + 1) < 2) {
                return answer;
            }
            // Only the first two digits after the dot count, so "3.305.1" gives 300000 + 30000 + 0
            // + 1.
            answer += 10000 * Integer.parseInt(
                    raw.substring(dotIndex + 1, dotIndex + 2));
            answer += 1000 * Integer.parseInt(
                    raw.substring(dotIndex + 2, dotIndex + 3));
            answer += Integer.parseInt(
                    raw.substring(dot2Index + 1, raw.length()));
            return answer;
        } catch (NumberFormatException ee) {
        }
        return 0;
    }

    /*
     * SessionListener
     */
    public void onConnectionError(Transport sender, Exception ex) {
        // A connection error stops the job search but leaves the instance running.
        releaseSearch();
    }

    public void onSessionError(Transport sender, Exception ex) {
    }

    public void onSessionStart(Transport sender) {
    }

    /**
     * The end of the session tears the instance down through destroy.
     */
    public void onSessionEnd(Transport sender) {
        DebugLog.log(4, "Print.loggedOut()");
        destroy();
    }

    public boolean onPrompt(Transport sender, String text, boolean echo) {
        // Returns the echo flag it was given as the prompt answer.
        return echo;
    }

    public void onSessionClose(Transport sender) {
        // A session close starts a fresh job search.
        startJiveSearch();
    }

    public final int login(String userId, String password) {
        // Uses the current transport, which is null before connectTransport succeeds and after run
        // exits.
        return (loginTransport(transport, userId, password));
    }

    public final int logout() {
        return (logoutTransport(transport));
    }
}
