/*
 * Runs the client side of a packet-based print protocol. The engine builds a platform-specific
 * print job object, publishes the local printers as device raw data, launches a print service
 * session and socket, and then answers the server's packets until no jobs remain. run() launches
 * the session and wraps the socket in a PrintServerIO running on its own thread; each packet
 * reaches processPacket, and dispatchPacket routes it by type to handlers that configure the
 * session, write job data, print, and request the next job from the shared jobQueue and doneQueue.
 * Cancel and pause requests from the UI travel through setState as pending flags, which the DATA
 * handler reads. selectPrinter or initialise, and setJobQueues, must run before packets arrive,
 * because the handlers use printer and the queues without null checks.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.applet.print.LaunchTask;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.AipProtocolThread;
import com.lorranix.tta.client.dialogs.AsadLauncher;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.InformationTextDialog;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.ServiceLauncher;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TextUtil;

import java.applet.Applet;
import java.awt.Component;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PrintDataEngine implements PrintJobHost, Runnable {
    /**
     * Written into the CONFIG reply as four little-endian bytes, low byte first.
     */
    static int clientId = 420983;       // java client id
    public static final boolean enabled = true;
    public static final byte ZERO_BYTE = (byte) 0;
    public static final byte ONE_BYTE = (byte) 1;
    public static final byte ONE_BYTE_ALT = (byte) 1;
    public static final byte TWO_BYTE = (byte) 2;
    public static final byte FOUR_BYTE = (byte) 4;
    public static final byte EIGHT_BYTE = (byte) 8;
    public static final byte SIXTEEN_BYTE = (byte) 16;
    /**
     * Small named integers used as packet offsets, lengths and flag values throughout the parsing
     * code.
     */
    public static final int ZERO = 0;
    public static final int ONE = 1;
    /**
     * Size of the inflate output buffer, so each inflate call hands at most this many bytes to the
     * printer.
     */
    public static final int BUFFER_LIMIT = 16384;
    public static final int ONE_ALT = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;

    /**
     * Charset name used to encode the CONFIG text and the job names sent in REQUESTJOB packets.
     */
    public static final String CHARSET = "UTF8";
    /**
     * Keys for the two name/value pairs that asadLaunch sends when it starts the print service
     * session.
     */
    public static final String SESSION_TYPE_KEY = "scottaservicesessiontype";
    public static final String NEXT_JOB_KEY = "scottanextjobname";
    /**
     * Key under which modifyWebtopSession sends each printer's raw data string.
     */
    public static final String DEVICE_RAW_DATA_KEY = "scottadevicerawdata";
    /*
     * Flag bits for the printer entries in the raw device data
     */
    protected static final int FLAG_FIRST = 0x10;
    /**
     * Every entry gets FLAG_FIRST, and the final entry also gets FLAG_LAST. With two printers the
     * flags are 16 and then 48; a single entry gets 48.
     */
    protected static final int FLAG_LAST = 0x20;
    /**
     * Placed before the driver name in each raw data entry, joined to it by a colon.
     */
    protected static final String PRINTER_ARCH = "W32x86";
    /* protocol settings */
    private int state = STATE_INIT;
    /**
     * Gates the cancel and pause flags: while false, their setters ignore requests and their
     * getters report false.
     */
    private boolean buttonsAvailable = false;
    private boolean cancelPending = false;
    private boolean pausePending = false;
    /**
     * Set true when the IO thread object is created, and false when the session ends or the thread
     * fails to start.
     */
    private boolean running = false;
    private PrintJobHost callback;         /* callback for ui update */
    private PrintServerIO connection;
    private Thread pdeThread;
    /**
     * Taken from CONFIG byte 1: it is 1 only when that byte is exactly 1, and 0 otherwise.
     */
    private int sessionFlag = 0;
    private boolean secureFlag = false;
    /**
     * Sent as the client version in the CONFIG reply, and also the highest compression level that
     * a STARTJOB may request.
     */
    private int clientVersion = 1;
    private boolean utf8Flag = true;
    /**
     * Set from byte 0 of each STARTJOB; a value of 1 makes processData inflate the DATA payloads.
     */
    private int compression = 0;
    /**
     * Job id from STARTJOB byte 1, passed to printCopies or printCollated.
     */
    private int jobId;
    private String jobName;
    private int jobSize;
    private Socket socket;
    /**
     * Handed to AipProtocolThread. It comes from setSessionTable, or from the launcher's response
     * values when useAsad is set.
     */
    private Hashtable sessionTable;;
    /**
     * Reused across jobs: a compressed job allocates a new buffer and resets the inflater, so no
     * stream state carries over from the previous job.
     */
    private byte inflateBuffer[];
    private Inflater inflater;
    private PrintJobs jobQueue;
    private PrintJobs doneQueue;
    /**
     * The queue entry and job name in flight. Each job end, cancel or failure status marks the job
     * done and advances both.
     */
    private PrintJob currentQueueEntry;
    private String currentJob;
    /**
     * Prefix or substring that a job name must match in isLaunchServerJob. asadLaunch derives it
     * from the job name, and setLaunchServer can set it directly.
     */
    private String serverUrl;
    /**
     * Both tables map a thread to itself and are created lazily. A thread listed as launching can
     * be aborted by a pause or cancel request, and run closes the new socket of a thread marked
     * aborted.
     */
    private Hashtable launchingThreads;
    private Hashtable abortedThreads;
    private Transport transport;
    private int serverVersion;
    private int platform;
    private int mode = 0;
    private int browserId;
    private ClientPrintJob printer;
    private PrinterInfo printerInfo;
    private String unixTempDir;
    private String windowsTempDir;
    /**
     * A single two-slot argument array reused by every message call; parseJobName fills it for the
     * status dialogs.
     */
    private Object messageArgs[] = new Object[2];
    private boolean waitForLaunch = false;
    /**
     * When true, run starts the service session before opening the socket, and isLaunchServerJob
     * requires a prefix match instead of a substring match.
     */
    private boolean useAsad = true;

    /**
     * Leaves both temp directories and transport null and mode at 0, with waitForLaunch false and
     * useAsad at its default of true.
     */
    public PrintDataEngine(PrintJobHost callback, PrinterInfo printerinfo) {
        this(callback, printerinfo, null, null, 0, null, false /*waitForLaunch*/);
    }

    /**
     * The OS family and browser id are captured once here, and selectPrinter and initialise later
     * switch on them.
     */
    public PrintDataEngine(PrintJobHost callback, PrinterInfo printerinfo, String unixTempDir, String windowsTempDir, int mode, Transport transport, boolean waitForLaunch) {
        this.callback = callback;
        this.connection = null;
        this.pdeThread = null;
        platform = PlatformInfo.getOsFamilyId();
        browserId = PlatformInfo.getBrowserId();
        printerInfo = printerinfo;
        this.unixTempDir = unixTempDir;
        this.windowsTempDir = windowsTempDir;
        this.mode = mode;
        this.transport = transport;
        this.waitForLaunch = waitForLaunch;
    }

    /**
     * Stored and passed on to the print job object in selectPrinter and initialise, so it only
     * takes effect when called before them. processConfig works from the version in the packet
     * instead.
     */
    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
        DebugLog.log(2, "PDE: serverVersion=" + this.serverVersion);
    }

    /**
     * Same as the seven-argument constructor, but also sets whether the service session launch
     * step runs.
     */
    public PrintDataEngine(PrintJobHost callback, PrinterInfo printerinfo, String unixTempDir, String windowsTempDir, int mode, Transport transport, boolean waitForLaunch, boolean useAsad) {
        this(callback, printerinfo, unixTempDir, windowsTempDir, mode, transport, waitForLaunch);
        this.useAsad = useAsad;
    }

    public void setSessionTable(Hashtable sessionTable) {
        this.sessionTable = sessionTable;
    }

    /**
     * Null until selectPrinter or initialise has built a print job object.
     */
    public String getJobPrinterName() {
        if (printer == null) {
            return null;
        }
        DebugLog.log(4, "PDE.getJobPrinterName: " + printer.getPrinterName());
        return printer.getPrinterName();
    }

    /**
     * Called at job start. A null temp file name makes processJobStart send BYE and end the
     * session.
     */
    private boolean ensureTempFile()
            throws SecurityException {
        if (printer.createTempFileName() == null) {
            DebugLog.log(1, "getTempFile failed ");
            return false;
        }
        return true;
    }

    public final ClientPrintJob getPrinter() {
        return printer;
    }

    /*
     * Put printer names and drivers into raw device data for the webtop session
     */
    public boolean modifyWebtopSession() {
        // Sends one property set per printer, each holding one device raw data string. Only the
        // first send passes first as true, and the returned status is that of the last send.
        boolean status = true;

        char sep = '\ue800';
        String separator = String.valueOf(sep);
        String spn = null;
        String sdp = null;
        String tmp_raw = null;

        // When the print job object reports no printers, a single entry is built from the
        // configured printer name and driver.
        int c = printer.getPrinterCount();
        boolean first = true;

        // No printers found: fall back to the configured printer
        if (c == 0) {
            c = 1;
            spn = new String(printerInfo.getName());
            sdp = new String(printerInfo.getDriverName());
        }

        for (int i = 0; i < c; i++) {
            // For example, with three printers the loop produces the flags 16, 16 and 48.
            int flags = FLAG_FIRST;
            if (i == c - 1) {
                flags |= FLAG_LAST; // last in list
            }
            // The resulting shape is "LPD:" sep flags sep name sep sep sep "W32x86:" driver, where
            // sep is the one-character separator, so the two fields between name and architecture
            // stay empty.
            tmp_raw = new String("LPD:" +
                    separator +
                    Integer.toString(flags) +
                    separator +
                    ((spn != null) ? spn : printer.getPrinterName(i)) +
                    separator +
                    separator +
                    separator +
                    PRINTER_ARCH +
                    ":" +
                    ((sdp != null) ? sdp : printer.getPrinterDriverName(i)));
            DebugLog.log(4, "modifyWebtopSessionObject " + i + " " + tmp_raw);

            Hashtable printProps = new Hashtable();
            printProps.put(DEVICE_RAW_DATA_KEY, tmp_raw);
            // The property table is rebuilt on each pass, so every call carries exactly one raw
            // data entry.
            status = transport.sendProperties(printProps, first);
            first = false;
        }

        return status;
    }

    /*
     * Choose between UNIX and Windows printing
     */
    public boolean selectPrinter(LaunchTask task, String rawPrinterInfo)
            throws SecurityException {
        // Resets the state to INIT, which also makes the buttons available, then builds the print
        // job object for the platform. The Windows branch casts callback to PrintApplet, so the
        // callback must be one.
        setState(STATE_INIT);
        switch (platform) {
            case PlatformInfo.OS_UNIX:
                printer = new UnixClientPrintJob(printerInfo, browserId, unixTempDir);
                break;

            case PlatformInfo.OS_WINDOWS:
                int osId = PlatformInfo.getOsId();
                // The applet's code base is passed to WinPrintJob; callback must supply an applet
                // here.
                URL code = callback.getApplet().getCodeBase();
                printer = new WinPrintJob(printerInfo, browserId, osId, windowsTempDir, code, mode, (PrintApplet) callback);
                break;

            case PlatformInfo.OS_MACINTOSH:
                // Any other Mac OS id falls through into the default branch, which logs an
                // unsupported platform and returns false.
                if (PlatformInfo.getOsId() == PlatformInfo.MAC_OSX_ID) {
                    DebugLog.log(4, "Mac OS X -- try Unix");
                    printer = new UnixClientPrintJob(printerInfo, browserId, unixTempDir);
                    break;
                }
                // other Mac systems are not supported

            default:
                DebugLog.log(1, "Platform not supported: " + platform);
                messageArgs[0] = Integer.toString(platform);
                messageArgs[1] = Messages.getMessage("E0_InfAdm");
                Messages.logMessage("E2_BadPltfrm", messageArgs);
                return false;
        }

        // The listener, server version and optional raw printer info are all set before initialize
        // runs, so initialize can use them.
        printer.setPrintListener(task);
        printer.setServerVersion(serverVersion);
        if (rawPrinterInfo != null) {
            printer.setRawPrinterInfo(rawPrinterInfo);
        }
        if (!printer.initialize(transport)) {
            DebugLog.log(1, "failed to find printer");
            return false;
        }

        DebugLog.log(8, "rawPrinterInfo=" + printer.getRawPrinterInfo());

        /* Handle the case were the printer type is still unknown */
        if (isPrinterTypeUnknown()) {
            DebugLog.log(4, "Need to find printer type");
            // The printer type is read again from the configuration. If it is still unknown, it is
            // accepted only when there is more than one printer.
            printerInfo.readPrinterTypeFromConfig();
            if (isPrinterTypeUnknown()) {
                // A count of 0 or 1 with an unknown type makes selection fail.
                if (printer.getPrinterCount() <= 1) {
                    /* An unknown type is only accepted with several printers */
                    return false;
                }
            }
            DebugLog.log(4, "got printer type: " + printerInfo.toString());
        }

        return true;
    }

    /**
     * A null printerInfo or a null type counts as known. Only the literal "Unknown", compared
     * case-insensitively, counts as unknown.
     */
    private boolean isPrinterTypeUnknown() {
        if (printerInfo != null) {
            String printer_type = printerInfo.getPrinterType();
            return (printer_type != null && printer_type.equalsIgnoreCase("Unknown"));
        } else {
            return false;
        }
    }

    /*
     * Choose between UNIX and Windows printing
     */
    public boolean initialise()
            throws SecurityException {
        // Same platform switch as selectPrinter, but it sets no listener or raw info, fetches an
        // unknown printer type from the server code base instead of the configuration, and
        // finishes by publishing the printers to the session.
        DebugLog.log(4, "Initialising PDE: " + PlatformInfo.getOsFamily());
        setState(STATE_INIT);
        switch (platform) {
            case PlatformInfo.OS_UNIX:
                printer = new UnixClientPrintJob(printerInfo, browserId, unixTempDir);
                break;

            case PlatformInfo.OS_WINDOWS:
                int osId = PlatformInfo.getOsId();
                // The Windows branch needs callback to be a PrintApplet with an applet, as in
                // selectPrinter.
                URL code = callback.getApplet().getCodeBase();
                printer = new WinPrintJob(printerInfo, browserId, osId, windowsTempDir, code, mode, (PrintApplet) callback);
                break;

            case PlatformInfo.OS_MACINTOSH:
                if (PlatformInfo.getOsId() == PlatformInfo.MAC_OSX_ID) {
                    DebugLog.log(4, "Apple mac. OS X try Unix");
                    printer = new UnixClientPrintJob(printerInfo, browserId, unixTempDir);
                    break;
                }
                // other Mac systems are not supported

            default:
                DebugLog.log(1, "Platform not supported: " + platform);
                messageArgs[0] = Integer.toString(platform);
                messageArgs[1] = Messages.getMessage("E0_InfAdm");
                Messages.logMessage("E2_BadPltfrm", messageArgs);
                return false;
        }

        printer.setServerVersion(serverVersion);
        if (!printer.initialize(transport)) {
            DebugLog.log(1, "failed to find printer");
            return false;
        }

        DebugLog.log(8, "rawPrinterInfo=" + printer.getRawPrinterInfo());

        /* Handle the case were the printer type is still unknown */
        if (printerInfo.getPrinterType().equalsIgnoreCase("Unknown")) {
            // The type is looked up by code base, OS family and browser id; a result that is still
            // "Unknown" is handled as in selectPrinter.
            printerInfo.fetchPrinterType(callback.getApplet().getCodeBase(), platform, browserId);
            if (printerInfo.getPrinterType().equalsIgnoreCase("Unknown")) {
                if (printer.getPrinterCount() <= 1) {
                    /* An unknown type is only accepted with several printers */
                    return false;
                }
            }
            DebugLog.log(4, "got printer type from server: " + printerInfo.toString());
        }

        // A failed publish is only logged, and initialisation still reports success.
        if (!modifyWebtopSession()) {
            DebugLog.log(1, "Modify webtop session failed");
        }
        return true;
    }

    /*
     * Printer button state
     */
    private synchronized void setButtonsAvailable() {
        // Set on INIT, on ERROR, on aborted launches and when the session closes, so that the next
        // run accepts cancel and pause clicks.
        this.buttonsAvailable = true;
    }

    private synchronized void clearButtonsAvailable() {
        this.buttonsAvailable = false;
    }

    private synchronized void setCancelPending(boolean set) {
        // A cancel request made while buttons are unavailable is dropped rather than queued.
        if (!this.buttonsAvailable) {
            return;

        }
        this.cancelPending = set;
    }

    private synchronized boolean isCancelPending() {
        if (!this.buttonsAvailable) {
            return false;

        }
        return this.cancelPending;
    }

    private synchronized void setPausePending(boolean set) {
        if (!this.buttonsAvailable) {
            return;

        }
        this.pausePending = set;
    }

    private synchronized boolean isPausePending() {
        if (!this.buttonsAvailable) {
            return false;

        }
        return this.pausePending;
    }

    /**
     * Synchronized so that the IO thread sees state changes made by UI threads.
     */
    private synchronized int getState() {
        return state;

    }

    /**
     * Without a thread argument, a pause or cancel request can never abort a launch in progress.
     */
    public void setState(int newstate) {
        setState(newstate, null);
    }

    public synchronized void setState(int newstate, Thread pdeThr) {
        // PDE_STATE_NAMES is indexed by newstate, so newstate must be a valid index. The pause and
        // cancel requests only set pending flags for processData and leave state unchanged.
        // RESTART changes state only when paused. ERROR and THREAD_GONE tear the connection down.
        DebugLog.log(4, "PDE setState to state: " + PDE_STATE_NAMES[newstate]);
        boolean cancel, pause;
        switch (newstate) {
            case STATE_INIT:
                setButtonsAvailable();
                DebugLog.log(4, "PDE_INIT - ButtonsAvailable");
                break;

            case STATE_PAUSE_REQUESTED:
                // abort a launch that is still in progress
                if ((pdeThr != null) && isLaunching(pdeThr)) {
                    abortLaunch(pdeThr);
                    return;
                }

                setPausePending(true);
                cancel = isCancelPending();
                pause = isPausePending();
                if (callback != null) {
                    callback.setControls(state, cancel, pause);
                }
                return;

            case STATE_CANCEL_REQUESTED:
                // A second cancel request while one is already pending does nothing.
                if (isCancelPending()) {
                    return;
                }

                if ((pdeThr != null) && isLaunching(pdeThr)) {
                    abortLaunch(pdeThr);
                    return;
                }

                // A paused server sends no DATA, so RESTART is sent to make it resume. Pause is
                // also set pending, so the next DATA packet cancels and then stops instead of
                // requesting the next job.
                if (state == STATE_PAUSED) {
                    setCancelPending(true);
                    setPausePending(true);
                    connection.writePacket(new AippPacket(MSG_RESTART));
                } else {
                    setCancelPending(true);
                }

                cancel = isCancelPending();
                pause = isPausePending();
                if (callback != null) {
                    callback.setControls(state, cancel, pause);
                }
                return;

            case STATE_RESTART:
                // When paused, RESTART is sent and the break falls through to the common path,
                // which stores STATE_RESTART. processPacket turns that into RUNNING when the next
                // packet arrives.
                if (state == STATE_PAUSED) {
                    DebugLog.log(4, "Got RESTART");
                    connection.writePacket(new AippPacket(MSG_RESTART)); /* Send Restart */
                    break;
                }
                // When not paused, a restart only withdraws a pending pause.
                setPausePending(false);
                return;

            case STATE_ERROR:
                // The flags are read after the reset, so setControls reports both cancel and pause
                // as false.
                DebugLog.log(4, "Error lanching PPE - closing PDE");
                setButtonsAvailable();
                setCancelPending(false);
                setPausePending(false);
                cancel = isCancelPending();
                pause = isPausePending();
                if (connection != null) {
                    connection.close();
                }
                pdeThread = null;
                connection = null;
                state = newstate;

                // Needs setJobQueues to have run. The next queued entry gets status 1, the same
                // value processBye sets on the current entry.
                currentQueueEntry = jobQueue.nextJob();
                if (currentQueueEntry != null) {
                    currentQueueEntry.setStatus(1);
                    jobQueue.dump();
                }
                if (callback != null) {
                    callback.setControls(state, cancel, pause);
                }
                return;
        }

        DebugLog.log(4, "PDE set from: " + PDE_STATE_NAMES[state] + "to: " + PDE_STATE_NAMES[newstate]);
        // The common path: the state is stored and reported, and for THREAD_GONE the connection
        // and socket are then closed.
        state = newstate;
        cancel = isCancelPending();
        pause = isPausePending();
        if (callback != null) {
            callback.setControls(state, cancel, pause);
        }
        // The teardown re-enables the buttons and clears both flags, so a later run starts with no
        // stale requests.
        if (state == STATE_THREAD_GONE) {
            DebugLog.log(4, "Closing PDE");
            setButtonsAvailable();
            setCancelPending(false);
            setPausePending(false);
            if (connection != null) {
                connection.close();
            }
            pdeThread = null;
            connection = null;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    DebugLog.log(4, "Error closing PDE socket " + e);
                }
            }
            socket = null;
            DebugLog.log(4, "Closing PDE thread");
        }
    }

    private void abortLaunch(Thread pdeThr) {
        // Marks the launching thread so that run closes the socket once the launch returns. State
        // is set to ERROR directly, so unlike setState(STATE_ERROR) no queue entry is touched. It
        // is only reached from setState, under its lock.
        markAborted(pdeThr);
        DebugLog.log(4, "PPE launch aborted by user");
        Messages.logKey("W0_Term");
        setButtonsAvailable();
        setCancelPending(false);
        setPausePending(false);
        boolean cancel = isCancelPending();
        boolean pause = isPausePending();

        if (connection != null) {
            connection.close();
        }
        pdeThread = null;
        connection = null;
        // Assigned directly because this runs inside setState, and calling back into its ERROR
        // branch would also change the job queue.
        state = STATE_ERROR;
        if (callback != null) {
            callback.setControls(state, cancel, pause);
        }
    }

    /**
     * The engine implements the host interface but ignores control updates sent to itself.
     */
    @Override
    public synchronized void setControls(int state, boolean enableCancel, boolean enablePause) {
    }

    /**
     * Returns no applet; the code that shows dialogs uses callback's applet instead.
     */
    public Applet getApplet() {
        return null;
    }

    /*
     * Set Job queues
     */
    public void setJobQueues(PrintJobs theQueue, PrintJobs theDone) {
        // Must be called before run and before any packet arrives, because the handlers call
        // nextJob and markDone without null checks.
        jobQueue = theQueue;
        doneQueue = theDone;
    }

    /*
     * Set Job socket
     */
    public void setSocket(Socket socket) {
        // This socket is closed when the state reaches THREAD_GONE; run replaces it with the
        // launched socket.
        this.socket = socket;
    }

    /*
     * Thread Runner
     */
    @Override
    public void run() {
        // Reports RUNNING before launching, and records the current thread as launching so that a
        // pause or cancel request during the launch can abort it.
        DebugLog.log(4, "RUNNING PDE THREAD: " + Thread.currentThread());
        setState(STATE_RUNNING);
        try {
            // markLaunching, clearLaunching and consumeAborted run without the engine's lock; each
            // Hashtable call is synchronized on its own.
            markLaunching(Thread.currentThread());

            if (useAsad) {
                asadLaunch();
            }
            Socket socket = aiplLaunch();
            clearLaunching(Thread.currentThread());

            // the launch was aborted meanwhile, so drop the new socket
            if (consumeAborted(Thread.currentThread())) {
                DebugLog.log(4, "PPE launched but aborted");
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    DebugLog.log(4, "Error closing aborted PDE socket " + e);
                }
                return;
            }

            DebugLog.log(4, "launched PPE OK");
            this.socket = socket;
        } catch (LaunchException ex) {
            // The ERROR state closes any connection and marks the next queued entry.
            // processStatus(null) then runs with status 0, which shows the launch failure dialog
            // when the job name parses.
            clearLaunching(Thread.currentThread());
            DebugLog.log(1, "launch PPE failed - ex: " + ex);
            Messages.logKey("E0_PPEFail");
            setState(STATE_ERROR);
            // With a null packet no ACK is attempted, so a missing connection does not matter
            // here.
            processStatus(null);
            return;
        }

        // Outside the try block this name refers to the field, which was set just above from the
        // launched socket. configureSocket may have returned null.
        if (socket != null) {
            connection = new PrintServerIO(socket, this);
            pdeThread = new Thread(connection, "PDE");
            running = pdeThread != null;
            if (running) {
                // INIT is written before the reading thread starts, and the buttons become
                // available only once the connection exists.
                sendInit();
                setButtonsAvailable();
                DebugLog.log(4, "running - ButtonsAvailable");
                setState(STATE_RUNNING);
                startPdeThread();
            }
        } else {
            DebugLog.log(8, "Exiting PDE - socket null");
        }
    }

    /*
     * Launch the print service session and keep its response values
     */
    protected void asadLaunch()
            throws LaunchException {
        // Prepares the applet's request, then takes the next queued job name and derives the
        // server URL from it. It launches the service with a session type of PRINT and that job
        // name, and keeps the launcher's response values as the session table. It throws when the
        // launcher returns none.
        DebugLog.log(8, "asadLaunch(start) ");

        ((PrintApplet) callback).prepareRequest();
        // Needs setJobQueues to have run before run() starts.
        currentJob = jobQueue.nextTfnName();
        if (currentJob != null) {
            int index = currentJob.indexOf("/_service/");
            // The URL keeps everything up to and including the slash before "/_service/". For
            // example, "A/x/_service/y" gives "A/x/". A name with no such marker, or one starting
            // with it, leaves serverUrl unchanged.
            if (index > 0) {
                serverUrl = currentJob.substring(0, index + 1);
            }
        }

        DebugLog.log(8, "create AsadServiceLaunch with info: " + currentJob + " on server: " + serverUrl);

        // Each property is a two-element vector holding a key and its value, collected in the
        // outer vector.
        Vector properties = new Vector();
        Vector prop = new Vector();

        prop.addElement(SESSION_TYPE_KEY);
        prop.addElement("PRINT");
        properties.addElement(prop);
        prop = new Vector();
        prop.addElement(NEXT_JOB_KEY);
        prop.addElement(currentJob);
        properties.addElement(prop);

        // Casts callback to SessionContext, so the host must implement it.
        AsadLauncher launcher = new ServiceLauncher((SessionContext)callback, properties, transport);
        DebugLog.log(8, "launch AsadServiceLaunch ");
        launcher.launch(false);
        DebugLog.log(8, "AsadServiceLaunch returns");
        sessionTable = launcher.getResponseValues();

        // The exception propagates to run, which reports the launch failure.
        if (sessionTable == null) {
            throw new LaunchException("m_dottSession null");
        }
        DebugLog.log(8, "asadLaunch(done) ");
    }

    protected Socket aiplLaunch()
            throws LaunchException {
        // Starts the protocol launch thread with the session table and waits on it according to
        // waitForLaunch. It returns the socket from configureSocket(false), which run accepts
        // being null.
        DebugLog.log(8, "aiplLaunch(start) ");
        AipProtocolThread aipp = new AipProtocolThread((SessionContext) this.callback, sessionTable, transport);
        DebugLog.log(8, "aiplLaunch calling launch ");
        // sessionTable must already be set, either by asadLaunch or by setSessionTable when
        // useAsad is false.
        aipp.startAndWait(waitForLaunch);
        DebugLog.log(8, "aiplLaunch launch  rets");

        Socket rc = aipp.configureSocket(false);
        DebugLog.log(8, "aiplLaunch(done) socket: " + rc);
        return rc;
    }

    /**
     * A null thread is ignored, and marking the same thread twice keeps one entry.
     */
    private void markAborted(Thread t) {
        if (t == null) {
            return;
        }

        if (abortedThreads == null) {
            abortedThreads = new Hashtable();
        }
        if (!abortedThreads.containsKey(t)) {
            abortedThreads.put(t, t);
        }
    }

    /**
     * Returns whether the thread was marked and removes the mark, so it can report true only once
     * per abort.
     */
    private boolean consumeAborted(Thread t) {
        boolean rc = false;
        if (abortedThreads != null) {
            rc = abortedThreads.containsKey(t);
            if (rc == true) {
                abortedThreads.remove(t);
            }
        }
        return rc;
    }

    /**
     * Called at the start of run; abortLaunch relies on this entry to tell a launch apart from a
     * running session.
     */
    private void markLaunching(Thread t) {
        if (t == null) {
            return;
        }
        if (launchingThreads == null) {
            launchingThreads = new Hashtable();
        }
        if (!launchingThreads.containsKey(t)) {
            launchingThreads.put(t, t);
        }
    }

    private boolean isLaunching(Thread t) {
        // A thread is reported as launching only between markLaunching and clearLaunching in run.
        boolean rc = false;
        if (launchingThreads != null) {
            rc = launchingThreads.containsKey(t);
        }
        return rc;
    }

    private void clearLaunching(Thread t) {
        // Called on both the success and failure paths of the launch, so a late pause or cancel
        // request no longer aborts the launch.
        if (launchingThreads == null) {
            return;
        }

        if (launchingThreads.containsKey(t)) {
            launchingThreads.remove(t);
        }
    }

    /*
     * Print the job, moving through the printing states
     */
    private boolean printAndWait() {

        // The callback sees SENDING_TO_PRINTER before printing and DONE_JOB afterwards, whether or
        // not printing succeeded.
        boolean rc = true;
        setState(STATE_SENDING_TO_PRINTER);
        rc = sendToPrinter();
        setState(STATE_DONE_JOB);
        return rc;
    }

    /*
     * Main protocol interface - called by IO Thread
     */
    public synchronized void processPacket(AippPacket packet) {
        // A job that was resumed or cancelled is reported as running again as soon as the next
        // packet arrives.
        if ((getState() == STATE_RESTART) || (getState() == STATE_CANCELLED)) {
            setState(STATE_RUNNING);
        }

        /*
         * Have to handle case of INIT with no job to print
         */
        if (!dispatchPacket(packet)) {
            // A false result from any handler ends the session. The flags are cleared first, so
            // setControls reports them false, and the THREAD_GONE branch then closes the
            // connection and socket and re-enables the buttons.
            clearButtonsAvailable();
            DebugLog.log(4, "BYE (processReq rets false) - Buttons NOT Available");
            setState(STATE_THREAD_GONE);
            running = false;
        }
        DebugLog.log(4, "Finished processing of packet");
    }

    /*
     * Start PDE worker thread
     */
    private void startPdeThread() {
        // Does nothing when no IO thread was created.
        try {
            if (pdeThread == null) {
                return;
            }

            // An OutOfMemoryError is rethrown after the engine is marked as not running; any other
            // throwable is only logged.
            pdeThread.start();
        } catch (OutOfMemoryError ex) {
            DebugLog.log(1, "PDE.protocolRun: " + ex);
            // running is cleared before rethrowing, so the engine does not appear active after the
            // failure.
            running = false;
            throw ex;
        } catch (Throwable ex) {
            DebugLog.log(1, "PDE.protocolRun: " + ex);
            ex.printStackTrace();
            running = false;
        }
    }

    /*
     * Reset an incomplete job from the printer
     */
    private void resetPrinter() {
        // Used on cancel: the print job object gets the same writeBytes(null, 0) call that starts
        // and ends a job, and then the partial temp file is deleted.
        if (printer != null) {
            printer.writeBytes(null, ZERO);
            printer.deleteTempFile();
        }
    }

    /*
     * Sends temp file to the printer
     */
    private boolean sendToPrinter() {
        // Three routes: a job with a named printer prints copies; a default FILE: driver leaves
        // the temp file in place and reports its name; anything else prints collated. The complete
        // flag is an out-parameter, and the temp file is deleted only when the print call sets it.
        boolean rc = true;
        boolean[] complete = new boolean[ONE];
        complete[0] = true;

        // Without a print job object the job reports failure.
        if (printer == null) {
            return false;
        }
        // A printer name here comes from the STARTJOB packet through setPrinterIdentity.
        if (printer.getPrinterName() != null) {
            rc = printer.printCopies(jobId, complete);
            if (complete[0]) {
                printer.deleteTempFile();
            }
            return rc;
        }
        // When no printer name is set, getDriver must return non-null.
        if (printer.getDriver().equalsIgnoreCase("FILE:")) {
            messageArgs[0] = printer.getTempFileName();
            Messages.logMessage("I1_File", messageArgs);
            return true;
        }

        // A failure on this path logs the temp file name so that the user can find the unprinted
        // output.
        rc = printer.printCollated(jobId, complete);
        if (complete[0]) {
            printer.deleteTempFile();
        }

        if (!rc) {
            messageArgs[0] = printer.getTempFileName();
            Messages.logMessage("E1_WinNat", messageArgs);
        }
        return rc;
    }

    /*
     * Read from the network
     */
    private AippPacket readPacket() {
        // Any read error is logged and returned as null instead of being thrown.
        AippPacket packet = null;
        try {
            packet = connection.readPacket();
        } catch (Exception ex) {
            DebugLog.log(1, "PDE.readPacket ex: " + ex);
        }
        return packet;
    }

    /**
     * A null server is logged and ignored, keeping the previous URL.
     */
    public void setLaunchServer(String server) {
        if (server != null) {
            serverUrl = server;
            DebugLog.log(4, "Set launch server to " + server);
        } else {
            DebugLog.log(4, "Can't set launch server to null");
        }
    }

    private final boolean dispatchPacket(AippPacket packet) {
        // AIPP_MESSAGE_NAMES is indexed by the packet type, so the type must be a valid index even
        // for unrecognised types. In the handlers, subtype bit 0 set means the sender wants an
        // ACK.
        DebugLog.log(4, "Req type: " + packet.getType() + " " + AIPP_MESSAGE_NAMES[packet.getType()]);
        /*
         * Ignore messages while closing, acknowledging those that want a reply
         */
        if (getState() == STATE_THREAD_GONE) {
            // While closing, packets are not processed, but a requested ACK is still sent so that
            // the peer is not left waiting.
            DebugLog.log(4, "Got message while closing-ACK and ignore");
            if (((packet.getSubtype() & 1) == 1) && (connection != null)) {
                DebugLog.log(4, "Sending ACK");
                connection.writePacket(new AippPacket(MSG_ACK));
            }
            return true;
        }

        // Each handler returns false to end the session; an unrecognised type also ends it.
        switch (packet.getType()) {
            case MSG_CONFIG:
                return processConfig(packet);

            case MSG_STARTJOB:
                return processJobStart(packet);

            case MSG_ENDJOB:
                return processEndJob(packet);

            case MSG_DATA:
                return processData(packet);

            case MSG_ACK:
                return processAck(packet);

            case MSG_NAK:
                return processNop(packet);

            case MSG_BYE:
                return processBye(packet);

            case MSG_CALIBRATION:
                return processPing(packet);

            case MSG_STATUS:
                return processStatus(packet);

            case MSG_REQUESTJOB:
                return processRequestJob(packet);

            default:
                DebugLog.log(1, "Unrecognised type: " + packet.getType());
                return false;
        }
    }

    /*
     * Check that the job came from the right server
     */
    private boolean isLaunchServerJob(String tfn) {
        // Only jobs from the launch server are requested. A null job name, which is what an empty
        // queue gives, makes the callers send BYE.
        DebugLog.log(4, "Launch server is " + serverUrl);
        // With useAsad, "A/x/_service/j" matches serverUrl "A/x/" as a prefix. Without it, a name
        // such as "B/A/x/_service/j" also matches, because containment is enough.
        if (useAsad) {
            if ((tfn == null) || (serverUrl == null) || !tfn.startsWith(serverUrl)) {
                return false;
            }
        } else if ((tfn == null) || (serverUrl == null) || (tfn.indexOf(serverUrl) < 0)) {
            return false;
        }
        return true;
    }

    private boolean parseJobName(String tfn, Object[] message) {
        int server_end;
        int job_end;
        int server_start;
        String requested;
        String server;
        String job;

        // Fills message with the job's last path segment and the path segment before the print
        // service path. Slot 0 is written even when the method later returns false.
        if (tfn != null) {
            // A job name whose only slash is at index 0, or that has no slash, fails here.
            job_end = tfn.lastIndexOf("/");
            if (job_end > ZERO) {
                job = tfn.substring(job_end + ONE);
                message[ZERO] = job;
                // For example, "p/srv/_service/sco/tta/print/j1" gives job "j1" and server part
                // "p/srv".
                if ((server_end = tfn.indexOf("/_service/sco/tta/print/")) > ZERO) {
                    server = tfn.substring(ZERO, server_end);
                    // For example, "p/srv" gives "srv" in slot 1; a server part with no slash
                    // after index 0 fails.
                    if ((server_start = server.lastIndexOf("/")) > ZERO) {
                        requested = server.substring(server_start + ONE);
                        message[ONE] = requested;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean processConfig(AippPacket packet) {
        // Parses the server's CONFIG parameters, replies with its own CONFIG carrying the client
        // details and printer text, and then requests the first queued job, or sends BYE when
        // there is none.
        int n_params = ZERO;
        int c = -ONE;
        int i;
        int serverVersion = ZERO;

        // Byte 0 is the parameter count, bytes 1 and 2 are the session and secure flags, and byte
        // 3 is read but not kept.
        n_params = packet.readByte(++c);
        DebugLog.log(4, "processCONFIG got " + n_params + " config parameters");
        sessionFlag = packet.readByte(++c) == ONE ? ONE : ZERO;
        secureFlag = packet.readByte(++c) == ONE;

        if (n_params >= THREE) {
            packet.readByte(++c);
        }


        // The server version sits in bytes 4 to 7, little-endian. For example, the bytes 0x10,
        // 0x27, 0, 0 give 10000. With fewer than seven parameters the version stays 0.
        if (n_params >= SEVEN) {
            serverVersion = packet.readUnsignedByte(++c) +
                    (packet.readUnsignedByte(c + ONE) << 8) +
                    (packet.readUnsignedByte(c + TWO) << 16) +
                    (packet.readUnsignedByte(c + THREE) << 24);
        }
        DebugLog.log(4, "processCONFIG serverVersion " + serverVersion);

        // The text is "os=<os>\npt=<type>\n" followed by one block per printer. A block holds
        // "pn=name", then "\npo=port" only when the port differs from the name, then
        // "\ndp=driver path", "\ndn=driver name" and "\n".
        String str = new String("os=");

        // Windows reports the OS display name; Mac and all other platforms report the OS family.
        switch (this.platform) {
            case PlatformInfo.OS_WINDOWS:
                str += PlatformInfo.getOsDisplayName();
                break;
            case PlatformInfo.OS_MACINTOSH:
                str += PlatformInfo.getOsFamily();
                break;
            default:
                str += PlatformInfo.getOsFamily();
                break;
        }
        // Needs printerInfo to have a printer type, which selectPrinter or initialise checks.
        str += "\npt=";
        str += printerInfo.getPrinterType();
        str += "\n";

        // Iterates over the print job object's own printers, so with none the text holds only the
        // os and pt lines.
        for (i = 0; i < printer.getPrinterCount(); i++) {

            String spn = printer.getPrinterName(i);
            if (spn != null) {
                str += "pn=";
                str += spn;
            }
            String spo = printer.getPrinterPort(i);
            // The port is compared with the name case-insensitively, so a port that differs only
            // in case is left out.
            if ((spo != null) && (!spo.equalsIgnoreCase(printer.getPrinterName(i)))) {
                str += "\npo=";
                str += spo;
            }
            String sdp = printer.getPrinterDriverPath(i);
            if (sdp != null) {
                str += "\ndp=";
                str += sdp;
            }
            String spt = printer.getPrinterDriverName(i);
            if (spt != null) {
                str += "\ndn=";
                str += spt;
            }
            str += "\n";
        }
        DebugLog.log(4, "processCONFIG " + str);

        byte buf[] = new byte[ONE];
        int len = ZERO;
        try {
            // The full text is sent only for versions strictly between 321000 and 322000, or above
            // 330000. For example, 321500 sends the text, while 325000 or a missing version (0)
            // sends only the printer type string.
            if ((serverVersion > 321000 && serverVersion < 322000) || (serverVersion > 330000)) {
                buf = str.getBytes(CHARSET);
            } else {
                buf = (printerInfo.getPrinterType()).getBytes(CHARSET);
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }


        // A failed encoding leaves the one-byte placeholder, so len is 1.
        len = buf.length;
        DebugLog.log(4, "processCONFIG printerTypeBufLength=" + len);

        //
        // Count byte, the parameters and 2 bytes (length of the printer type).
        //
        int nParams = SEVEN;
        // Seven parameter bytes follow the count: the client version, the utf8 flag, a platform
        // byte (1 Windows, 2 Mac, 0 otherwise) and four client id bytes. Then come a little-endian
        // 16-bit length and the text. For example, len 20 gives a 30-byte buffer with length bytes
        // 20 and 0.
        byte paramBuf[] = new byte[ONE + nParams + TWO + len];
        c = -ONE;
        // The length field keeps only the low 16 bits of len.
        paramBuf[++c] = (byte) (nParams);

        // Client version number
        paramBuf[++c] = (byte) clientVersion;

        // utf8
        paramBuf[++c] = (byte) (utf8Flag ? ONE : ZERO);

        // client platform flag
        paramBuf[++c] = (byte) ((this.platform == PlatformInfo.OS_WINDOWS) ? ONE : ((this.platform == PlatformInfo.OS_MACINTOSH) ? TWO : ZERO));

        // client ID
        paramBuf[++c] = (byte) (clientId & 0xFF);
        paramBuf[++c] = (byte) ((clientId >> 8) & 0xFF);
        paramBuf[++c] = (byte) ((clientId >> 16) & 0xFF);
        paramBuf[++c] = (byte) ((clientId >> 24) & 0xFF);

        //Printer type string length
        paramBuf[++c] = (byte) (len & 0xFF);
        paramBuf[++c] = (byte) ((len >> 8) & 0xFF);

        for (i = 0; i < len; i++) {
            paramBuf[++c] = buf[i];
        }

        DebugLog.log(4, "processCONFIG send Printer type: " + printerInfo.getPrinterType());

        /*
         * Always send printer type information
         */
        connection.writePacket(new AippPacket(MSG_CONFIG, (byte) ZERO, 1, ZERO, paramBuf));
        // The requested ACK is sent after the reply, so the server receives the client CONFIG
        // first.
        if ((packet.getSubtype() & 1) == 1) {
            connection.writePacket(new AippPacket(MSG_ACK));
        }

        /*
         * If we have a server side queue of jobs fetch the next job
         */
        currentJob = null;
        // The job queue must be set. The session continues only when the first queued job belongs
        // to the launch server.
        currentQueueEntry = jobQueue.nextJob();
        if (currentQueueEntry != null) {
            currentJob = currentQueueEntry.getTfnName();
        }

        // requestJob is called with a name already checked as non-null.
        if (isLaunchServerJob(currentJob)) {
            requestJob(currentJob);
            return true;
        }
        DebugLog.log(4, "Error no jobs in processCONFIG");
        jobQueue.dump();
        sendBye();
        return false;
    }

    private boolean processJobStart(AippPacket packet) {
        // Payload layout: byte 0 compression, byte 1 job id, a NUL-terminated UTF-8 job name from
        // byte 2, an optional printer name flag and name, and the job size in the last four bytes.
        // For example, [1, 7, 'a', 'b', 0, ...] gives compression 1, job id 7 and name "ab".
        int c = ONE;
        int i;
        int p;
        int msgflags;
        int copytype = ZERO;
        int namelen, paramlen;
        boolean ok = false;

        // Without a temp file the job cannot be written, so the session ends with BYE. A
        // SecurityException is treated the same way.
        try {
            ok = ensureTempFile();
        } catch (SecurityException ex) {

        } finally {
            // Returning from finally also ends the method on this failure path.
            if (!ok) {
                if (connection != null) {
                    connection.writePacket(new AippPacket(MSG_BYE));
                }
                return false;
            }
        }

        // The temp file name is created before the compression check, so a rejected job still
        // leaves one behind.
        compression = packet.readByte(ZERO);
        // Any level above clientVersion ends the session without a BYE.
        if (compression > clientVersion) {
            DebugLog.log(1, "Error: compressed data not accepted by this client");
            return false;
        }

        // Only level 1 uses the inflater; level 0 payloads are written as they arrive.
        if (compression == ONE) {
            inflateBuffer = new byte[BUFFER_LIMIT];
            // The inflater is created once and reset for each later compressed job.
            if (inflater == null) {
                inflater = new Inflater();
            } else {
                inflater.reset();
            }
        }

        // The job id is read with readByte, as are the compression level and the CONFIG
        // parameters.
        jobId = packet.readByte(c);
        // The job size occupies the last four bytes of the payload, so the name fields end before
        // paramlen.
        paramlen = (packet.getPayloadLength() - FOUR);

        jobName = "";
        // Starts the job with the same null, zero-length write that processEndJob uses before
        // printing.
        printer.writeBytes(null, ZERO);

        int payloadLen = packet.getPayloadLength();
        byte buf[] = new byte[4096];
        i = -ONE;
        // The loop is bounded by the 4096-byte buffer and the payload length, so an unterminated
        // name ends the session rather than overrunning.
        do {
            if ((i + ONE >= buf.length) || (c + ONE >= payloadLen)) {
                DebugLog.log(1, "Error: job name not terminated in job start");
                return false;
            }
            buf[++i] = (byte) packet.readUnsignedByte(++c);
        } while (buf[i] != (byte) 0);

        // already ZERO terminated so namelen... no need to add ONE
        namelen = i;
        // namelen equals the index of the NUL, so the NUL is left out of the string.
        try {
            jobName = new String(buf, ZERO, namelen, "UTF8");
        } catch (java.io.UnsupportedEncodingException e) {
        }

        int printerNameFlag = ZERO;
        // c moves past the job name's NUL. The printer name flag exists only when that byte lies
        // before the job size field; otherwise the flag defaults to 0.
        if (++c < paramlen) {
            printerNameFlag = packet.readUnsignedByte(c);
        }


        // A flag of 0 means the job goes to the default printer, with no identity set.
        switch (printerNameFlag) {
            case ZERO: {
                printer.setPrinterIdentity(null, null);
                break;
            }

            default: {
                // The printer name starts on the byte after the flag.
                c++;
                p = c;
                i = -ONE;
                String printerName = "";
                String printerNameEnc = "";

                do {
                    // The same bounds as the job name loop, using the same 4096-byte buffer.
                    if ((i + ONE >= buf.length) || (p >= payloadLen)) {
                        DebugLog.log(1, "Error: printer name not terminated in job start");
                        return false;
                    }
                    buf[++i] = (byte) packet.readUnsignedByte(p++);
                } while (buf[i] != (byte) 0);

                // already ZERO terminated so namelen... no need to add ONE
                namelen = i;
                try {
                    printerName = new String(buf, ZERO, namelen, "UTF8");
                } catch (java.io.UnsupportedEncodingException e) {
                }

                // An empty printer name is treated like flag 0. Otherwise the name is passed
                // together with its URL-encoded form.
                if (printerName.equals("")) {
                    printer.setPrinterIdentity(null, null);
                } else {
                    printerNameEnc = TextUtil.urlEncode(printerName);
                    DebugLog.log(4, "printerName=\"" + printerName + "\"" + " encoded=" + printerNameEnc);
                    printer.setPrinterIdentity(printerName, printerNameEnc);
                }
                break;

            }

        }

        // The job size is read as an int starting at paramlen, the payload length minus four.
        jobSize = packet.readInt(paramlen);

        /*
         * Read message flags to indicate what to be done with the data in the temp file
         */
        msgflags = packet.getSubtype();

        DebugLog.log(4, "jobname=" + jobName + " jobsize=" + jobSize + " msgflags=" + msgflags);
        // Marks the job as running even when the previous state was paused or cancelled.
        setState(STATE_RUNNING);

        /*
         * Check if client is expecting ACK
         */
        if ((msgflags & 1) == 1) {
            connection.writePacket(new AippPacket(MSG_ACK));
        }

        // Subtype bit 0x10 gives copy type 2; otherwise bit 4 gives 1, else 0. Bit 8 is passed
        // separately. For example, subtype 0x0D gives an ACK, copy type 1 and true.
        if ((msgflags & 0x10) == 0x10) {
            copytype = TWO;
        } else {
            copytype = ((msgflags & 4) == 4) ? ONE : ZERO;
        }
        // The copy settings apply to the temp file being built for this job.
        printer.setCopies(copytype, ((msgflags & 8) == 8));

        return true;
    }

    //
    // END JOB. Print temp file.
    //
    private boolean processEndJob(AippPacket packet) {
        // Closes the job's data with a null write, prints the temp file, and answers a requested
        // ACK with a one-byte payload of 1 when printing failed. It then marks the job done in
        // both queues and requests the next job or sends BYE.
        DebugLog.log(4, "Got endjob ");
        boolean printStatus = false;

        // The printer type from printerInfo is checked against the print job object before the
        // final write.
        printer.canPrint(printerInfo.getPrinterType());

        // The same null, zero-length write that starts a job, issued here before printing.
        printer.writeBytes(null, ZERO);
        printStatus = printAndWait();
        DebugLog.log(4, "printStatus=" + printStatus);

        // Only a sender that asked for an ACK learns the print result.
        if ((packet.getSubtype() & 1) == 1) {
            if (printStatus) {
                connection.writePacket(new AippPacket(MSG_ACK));
            } else { // report printer failed
                // A failed print sends an ACK with the single payload byte 1.
                byte[] msg = new byte[ONE];
                msg[0] = (byte) ONE;
                connection.writePacket(new AippPacket(MSG_ACK, msg));
            }
        }
        if (printer != null) {
            printer.setPrinterIdentity(null, null);
        }

        /*
         * mark current Job in queue as successfully done and get next job
         */
        jobQueue.markDone(currentJob);
        // The job is marked done in both queues whether or not printing succeeded.
        doneQueue.markDone(currentJob);
        currentJob = null;
        currentQueueEntry = jobQueue.nextJob();
        if (currentQueueEntry != null) {
            currentJob = currentQueueEntry.getTfnName();
        }

        // The next job must again belong to the launch server, or the session ends.
        if (isLaunchServerJob(currentJob)) {
            requestJob(currentJob);
            return true;
        }
        DebugLog.log(4, "No more jobs - sending BYE");
        sendBye();
        return false;
    }

    /*
     * Required by data processor to notify server of data
     * completion asynchronously so we must ACK inside this code
     */
    private boolean processData(AippPacket packet) {
        // The pending flags are checked once per DATA packet, so cancel and pause only take effect
        // when data arrives.
        boolean pause, cancel;

        // Both flags read false while buttons are unavailable, so DATA is written normally during
        // that time.
        pause = isPausePending();
        cancel = isCancelPending();
        DebugLog.log(4, "DATA cancel pending: " + cancel + "Pause pending " + pause);

        if (cancel) {
            /*
             * Reset all state for cancel
             */
            DebugLog.log(4, "PDE cancelling job");
            // The server is told to cancel, and the partial temp file is discarded without
            // printing.
            connection.writePacket(new AippPacket(MSG_CANCEL));
            resetPrinter();
            setCancelPending(false);
            setState(STATE_CANCELLED);

            /*
             * Cancelled - mark current Job in queue as DONE and get next job
             */
            // do not print or notify
            jobQueue.markDone(currentJob);
            // The cancelled job counts as done in both queues, so it is not requested again.
            doneQueue.markDone(currentJob);
            currentJob = null;
            currentQueueEntry = null;

            // When pause is also pending, as after a cancel request made while paused, the next
            // job is not requested and the pause branch below runs instead.
            if (!pause) {
                currentQueueEntry = jobQueue.nextJob();
                if (currentQueueEntry != null) {
                    currentJob = currentQueueEntry.getTfnName();
                }

                if (isLaunchServerJob(currentJob)) {
                    requestJob(currentJob);
                    return true;
                }
                DebugLog.log(4, "No more jobs - sending BYE");
                sendBye();
                return false;
            }
        }

        // The server is sent STOP and the state becomes PAUSED; STATE_RESTART later sends RESTART
        // to resume.
        if (pause) {
            DebugLog.log(4, "PDE pausing job");
            connection.writePacket(new AippPacket(MSG_STOP));
            setPausePending(false);
            setCancelPending(false);
            setState(STATE_PAUSED);
            return true;
        }

        /*
         * Write data or command
         */
        int len = packet.getPayloadLength();
        DebugLog.log(4, "Got data. len: " + len);
        // Compressed payloads are fed to the inflater and drained in chunks of up to 16384 bytes
        // until it asks for more input.
        if (compression == ONE) {
            inflater.setInput(packet.getPayload());
            // One DATA packet can inflate to more than one buffer, so the loop keeps draining.
            do {
                int rlen = 0;
                try {
                    // Malformed compressed data ends the session.
                    rlen = inflater.inflate(inflateBuffer);
                    DebugLog.log(8, "len=" + rlen + " needsInput=" + inflater.needsInput());
                } catch (DataFormatException ex) {
                    DebugLog.log(1, "processDATA: Inflate DataFormatException " + ex);
                    return false;
                }
                // A zero-length inflate result writes nothing.
                if (rlen > 0) {
                    printer.writeBytes(inflateBuffer, rlen);
                }

            } while (!inflater.needsInput());
        } else {
            // An uncompressed payload is written whole, using its payload length.
            printer.writeBytes(packet.getPayload(), len);
        }

        // The ACK is sent only after the data reaches the print job object.
        if ((packet.getSubtype() & 1) == 1) {
            connection.writePacket(new AippPacket(MSG_ACK));
        }
        return true;
    }

    /**
     * An incoming ACK is answered with another ACK only when its subtype asks for one.
     */
    private boolean processAck(AippPacket packet) {
        /*
         * Check if client is expecting ACK
         */
        if ((packet.getSubtype() & 1) == 1) {
            connection.writePacket(new AippPacket(MSG_ACK));
        }
        return true;
    }

    /**
     * A NAK is accepted and ignored, keeping the session open.
     */
    private boolean processNop(AippPacket packet) {
        return true;
    }

    /**
     * Ends the session in response to the server's BYE. The current entry gets status 1 and the
     * printer identity is cleared.
     */
    private boolean processBye(AippPacket packet) {
        /*
         * Check if client is expecting ACK
         */
        if ((packet.getSubtype() & 1) == 1) {
            // The requested ACK goes out before the session closes.
            connection.writePacket(new AippPacket(MSG_ACK));
        }
        DebugLog.log(4, "Got BYE - closing down");

        // The same status value that the ERROR state sets on the next queued entry.
        if (currentQueueEntry != null) {
            currentQueueEntry.setStatus(1);
        }

        if (printer != null) {
            printer.setPrinterIdentity(null, null);
        }

        /*
         * This will close the protocol loop
         */
        return false;
    }

    /**
     * A calibration packet is always answered with an ACK, whatever its subtype.
     */
    private boolean processPing(AippPacket packet) {
        /*
         * Server is to check the status of the client
         */
        connection.writePacket(new AippPacket(MSG_ACK));
        return true;
    }

    /**
     * Reports a server status for the current job and, for statuses 1 to 7, finishes that job and
     * moves to the next one or sends BYE. A null packet, used after a failed launch, is handled as
     * status 0 with no ACK.
     */
    private boolean processStatus(AippPacket packet) {
        // The status byte maps to dialogs: 0 gives E2_PPEFail, 1 and 2 give E2_PPEStatus, 3 to 6
        // give E2_PPEJobFail, and 7 gives none. Any other value is ignored and keeps the session
        // open.
        int status = ZERO;
        String msg = null;
        boolean rc = false;

        // A present packet is always acknowledged, whether or not its subtype asks for it.
        if (packet != null) {
            status = packet.readByte(ZERO);
            DebugLog.log(4, "Got STATUS. value: " + status);
            connection.writePacket(new AippPacket(MSG_ACK));
        }

        // A dialog is shown only when the current job name parses into its job and server parts.
        rc = parseJobName(currentJob, messageArgs);

        // For example, status 4 with "p/srv/_service/sco/tta/print/j1" shows E2_PPEJobFail for
        // "j1" and "srv", then moves on to the next job.
        switch (status) {
            case 0:
                if (rc) {
                    msg = Messages.getMessage("E2_PPEFail", messageArgs);
                }
                break;

            case 1:
            case 2:
                if (rc) {
                    msg = Messages.getMessage("E2_PPEStatus", messageArgs);
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                if (rc) {
                    msg = Messages.getMessage("E2_PPEJobFail", messageArgs);
                }
                break;

            // Status 7 finishes the job silently.
            case 7:
                break;

            // Unknown statuses leave the current job untouched.
            default:
                return true;
        }

        // The dialog uses callback's applet as a Component to find its frame.
        if (msg != null) {
            BaseDialog dialog = InformationTextDialog.create(
                    AwtHelper.getFrameSafe((Component) callback.getApplet()),
                    callback.getApplet().getCodeBase(), msg);
            // Blocks this thread until the user dismisses the dialog. During packet processing the
            // engine's lock is held the whole time, so setState calls from other threads wait too.
            dialog.awaitResult();
            dialog.release();
        }

        // Status 0 keeps the current job and the session running.
        if (status == 0) {
            return true;
        }

        /*
         * On error finish this job, then request the next one
         * or send BYE if no jobs are left
         */
        setState(STATE_DONE_JOB);
        /*
         * mark current Job in queue as done and get next job
         */
        jobQueue.markDone(currentJob);
        // The failed job is marked done, so it is not requested again.
        doneQueue.markDone(currentJob);
        currentJob = null;
        currentQueueEntry = jobQueue.nextJob();
        if (currentQueueEntry != null) {
            currentJob = currentQueueEntry.getTfnName();
        }
        if (isLaunchServerJob(currentJob)) {
            requestJob(currentJob);
            return true;
        }
        DebugLog.log(4, "No more jobs in status. Sending BYE");
        sendBye();
        return false;
    }

    /**
     * Acknowledges an incoming REQUESTJOB and ends the session.
     */
    private boolean processRequestJob(AippPacket packet) {
        DebugLog.log(4, "Got REQUESTJOB");
        // The ACK is sent unconditionally, before the session closes.
        connection.writePacket(new AippPacket(MSG_ACK)); // ack it
        return false;

    }

    /**
     * Sends the job name as UTF-8 in a REQUESTJOB packet and returns writePacket's result, or 0
     * when an exception is caught.
     */
    public int requestJob(String tfnname) {
        DebugLog.log(4, "Sending a job request for " + tfnname);
        byte[] buf = null;
        AippPacket packet = null;
        int written = 0;
        try {
            // A null name or a missing connection raises a NullPointerException, which the handler
            // below logs as an assertion.
            buf = tfnname.getBytes(CHARSET);
            if (buf == null) {
                DebugLog.log(4, "reqjob buf is null");
            }
            packet = null;
            packet = new AippPacket(MSG_REQUESTJOB, buf);
            if (packet == null) {
                DebugLog.log(4, "reqjob packet is null");
            }
            // Needs the connection built by run; the callers reach this from packet handlers, so
            // it exists there.
            written = this.connection.writePacket(packet);

        } catch (UnsupportedEncodingException uee) {
            // UTF8 is always supported
            DebugLog.assertCondition(false, uee.toString());
        } catch (NullPointerException e) {
            // we know all these variables should be non-null
            DebugLog.assertCondition(false, e.toString());
        }
        return written;
    }

    /**
     * Does nothing before run has created the connection, or after teardown.
     */
    public void sendInit() {
        DebugLog.log(4, "PDE Sending INIT");
        if (connection != null) {
            connection.writePacket(new AippPacket(MSG_INIT));
        }
    }

    /**
     * Ignored when there is no connection; the handlers that call it then return false to end the
     * session.
     */
    public void sendBye() {
        DebugLog.log(4, "All done Sending BYE");
        if (connection != null) {
            connection.writePacket(new AippPacket(MSG_BYE));
        }
    }

    /**
     * Passes completion to the print job object, and does nothing when no printer was selected.
     */
    public void finishPrinter() {
        if (printer != null) {
            printer.onPrintDone();
        }
    }
}
// end : PrintDataEngine.java
