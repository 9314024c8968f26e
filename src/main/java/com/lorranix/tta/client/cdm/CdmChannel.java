/*
 * An applet that, on Windows with the Run parameter not set to 0, gets a transport and builds a
 * CdeConnection carrying drive data and session settings. It then answers file-system requests
 * arriving through onData by dispatching on a command code to a RecordTransformer and sending the
 * reply back with the request's tag. init reads the applet parameters and records the size. start
 * spawns a thread running run, which waits, checks this instance's bit in a shared static mask,
 * then calls initAsad followed by onceOnlyInitialize. Requests split across several onData calls
 * are joined in pendingBuffer before parsing. Most session-context and dialog callbacks only log.
 */
package com.lorranix.tta.client.cdm;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.FiveIntPacket;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.LaunchException;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.dialogs.SessionState;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.PlatformInfo;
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
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

public class CdmChannel extends LoginApplet implements Runnable, SessionContext, CdeCallback, SessionListener {

	/**
	 * Incremented under the class lock in the constructor, so the first instance gets id 1.
	 */
	private static int instanceCount = 0;
	// one bit per instance, set while that instance may start
	private static long okToStartMask = 0L;

	/**
	 * One-based id; its bit in okToStartMask is (instanceId - 1) % 64, so instance 3 uses bit 0x4
	 * and instances 1 and 65 share bit 0x1.
	 */
	private int instanceId;
	private boolean runEnabled = false;
	/**
	 * run returns at once while this is false; it is cleared after a successful setup, so a later
	 * thread started by start does nothing until init sets it again.
	 */
	private boolean initialised = true;

	/**
	 * Created in initAsad; onData dispatches every request to it, so it is null until that setup
	 * succeeds.
	 */
	protected RecordTransformer fileHandler;

	protected static final String PARAM_ASAD_PORT = "ASADPort";
	protected static final String PARAM_OBJECT_XFN = "objectxfn";

	protected static final String PARAM_DEBUG_MASK = "DebugMask";
	protected static final String PARAM_INSTANCE = "Instance";
	protected static final String PARAM_RUN = "Run";
	protected static final String PARAM_STD_PORT = "STDPORT";
	protected static final String PARAM_DOWNLOAD = "Download";
	protected static final String PARAM_AIP_KEEP_ALIVE = "AipKeepAlive";
	protected static final String PARAM_HOST_BACKGROUND_COLOR = "HostBackgroundColor";
	private static final String DOWNLOAD_OFF = "Off";

	protected int width;
	protected int height;

	protected CdeConnection cde;
	private int flags;
	private String host;
	protected String userName;
	protected String displayName;
	private String instanceName;
	private String downloadMode;
	/**
	 * Taken from AipKeepAlive; stays 0 when the parameter is missing or does not parse.
	 */
	private int keepAliveInterval;

	protected Transport transport;
	protected String objectXfn;
	SessionState sessionState;
	private Thread thread;

	public boolean uiReady = false;
	/**
	 * Set by start and checked by run before it treats setup as complete.
	 */
	private boolean startRequested;
	/**
	 * Only ever reset to 0 in this class, on the failure paths of run.
	 */
	private int failCount;
	private Random random;

	/**
	 * Bytes gathered so far of a message split across onData calls; pendingLength counts them and
	 * pendingTotal is the length announced by the first fragment.
	 */
	private byte[] pendingBuffer;
	private int pendingLength;
	private int pendingTotal;

	public CdmChannel() {
		DebugLog.log(16, "CDMChannel::CDMChannel()");
		// Taking the class lock keeps ids distinct when instances are built concurrently.
		synchronized (CdmChannel.class) {
			instanceId = ++instanceCount;
		}
	}

	private void setOkToStart(boolean state) {
		int shift = (instanceId - 1) % 64;
		DebugLog.log(4, "m_OkToStart(" + state + ")<=" + okToStartMask);
		// The mask is a shared static long, so the read-modify-write of this instance's bit is
		// done under the class lock.
		synchronized (CdmChannel.class) {
			if (state) {
				okToStartMask |= 0x01L << shift;
			} else {
				okToStartMask &= ~(0x01L << shift);
			}
		}
		DebugLog.log(4, "m_OkToStart=>" + okToStartMask);
	}

	private boolean isOkToStart() {
		int shift = (instanceId - 1) % 64;
		DebugLog.log(4, "m_OkToStart=" + okToStartMask);
		if ((okToStartMask & (0x01L << shift)) == 0L) {
			return false;
		}
		return true;
	}

	/**
	 * Closes the server connection if one was made and clears this instance's bit, so a run thread
	 * that has not yet reached isOkToStart returns without setting up.
	 */
	public void destroy() {
		DebugLog.log(16, "CDMChannel::destroy()");
		if (cde != null) {
			cde.closeServerConnection();
		}
		setOkToStart(false);
		super.destroy();
	}

	/**
	 * Uses host as the application path, objectXfn as the application and asadPort as the retry
	 * count. It is called from onceOnlyInitialize after the drive data is set.
	 */
	public void initSessionState() {
		DebugLog.log(16, "CDMChannel::initSessionState()");

		sessionState = new SessionState();
		sessionState.setApplicationPath(host);
		sessionState.setHost("");
		sessionState.setState(0);
		sessionState.setRetryCount(asadPort);
		sessionState.setApplication(objectXfn);
	}

	/**
	 * A numeric parameter that fails to parse is reported on standard output and leaves the
	 * earlier value in place. Download defaults to Off, and the background falls back to the given
	 * hex colour string.
	 */
	protected void getCommonParameters() {
		DebugLog.log(16, "CDMChannel::getCommonParameters()");
		String val = getParameter(PARAM_DEBUG_MASK);
		if (val != null) {
			try {
				DebugLog.setLevel(Integer.parseInt(val));
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException");
			}
		}
		val = getParameter(PARAM_INSTANCE);
		if (val != null) {
			instanceName = val;
			Thread.currentThread().setName(instanceName);
		}
		// Reset to true before reading Run, so only a Run value that parses to exactly 0 disables
		// the applet.
		runEnabled = true;
		val = getParameter(PARAM_RUN);
		if (val != null) {
			try {
				if (Integer.parseInt(val) == 0) {
					runEnabled = false;
				}
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException");
			}
		}
		val = getParameter(PARAM_DOWNLOAD);
		if (val != null) {
			downloadMode = val;
		} else {
			downloadMode = DOWNLOAD_OFF;
		}
		Color bg = AwtHelper.getColorParam(PARAM_HOST_BACKGROUND_COLOR,
				getParameter(PARAM_HOST_BACKGROUND_COLOR), "A6CAF0");
		this.setBackground(bg);

		val = getParameter(PARAM_AIP_KEEP_ALIVE);
		if (val != null) {
			try {
				keepAliveInterval = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException");
			}
		}
	}

	public void init() {
		DebugLog.log(16, "CDMChannel::init()");
		super.init();
		initialised = true;
		this.getCommonParameters();
		// With Run disabled, objectXfn, host and the recorded size are never set.
		if (!runEnabled) {
			return;
		}
		String val = getParameter(PARAM_OBJECT_XFN);
		if (val != null) {
			objectXfn = val;
			DebugLog.log(4, "objectxfn: " + objectXfn);
		} else {
			DebugLog.log(1, "error: objectxfn not set");
		}
		host = getHostName();
		DebugLog.log(4, "host: " + host);
		createUI();
	}

	private void createUI() {
		DebugLog.log(16, "CDMChannel::createUI()");
		Dimension dim = getSize();
		width = dim.width;
		height = dim.height;
		uiReady = true;
	}

	/**
	 * Builds the connection from the transport obtained in initAsad, so it must run after that
	 * method. Settings are applied only when initialise succeeds, and its result is returned.
	 */
	protected boolean initCde() throws SecurityException {
		boolean ok = true;
		cde = new CdeConnection(this, 0, transport, isFirewallTraversal());
		ok = cde.initialise();
		if (ok) {
			cde.setSessionTypeAlias(instanceName);
			cde.setHost(host);
			cde.setAsadPort(asadPort);
			cde.setServiceName(objectXfn);
			cde.setKeepAlive(keepAliveInterval);
			cde.setAutoLaunch(true);
		} else {
			DebugLog.log(1, "initCDE failed");
		}
		return ok;
	}

	/**
	 * Order matters: the connection first, then the drive list, then session state, and only then
	 * the connection thread tagged with instanceId. If initCde fails, none of the later steps run.
	 */
	protected void onceOnlyInitialize() throws SecurityException {
		DebugLog.log(16, "CDMChannel::onceOnlyInitialize()");
		if (initCde() == false) {
			return;
		}
		Vector drives = null;
		// The drive list comes from the handler when it is pure Java, otherwise from CdmTasks.
		if (fileHandler.isPureJava()) {
			drives = fileHandler.getEntries();
		} else {
			CdmTasks tasks = new CdmTasks();
			drives = tasks.enumerateDrives();
		}
		cde.setDriveData(drives);
		initSessionState();
		cde.startCdeThread(instanceId);
	}

	/**
	 * Each stage runs only if the previous one succeeded. An exception while getting, waiting for
	 * or attaching the transport makes the result false.
	 */
	private boolean initAsad() {
		boolean ok = true;
		DebugLog.log(16, "CDMChannel::initAsad()");
		try {
			transport = getTransport(this);
			waitForScript();
			attachTransport(transport);
		} catch (Exception e) {
			DebugLog.log(1, "Cannot get transport");
			ok = false;
		}

		if (ok) {
			// Defaults to an empty string, so only a null from getSetting fails here.
			userName = transport.getSessionInfo().getSetting("user name", "");
			if (userName == null) {
				ok = false;
			}
		}

		if (ok) {
			// Falls back to the user name when no display name is set.
			displayName = transport.getSessionInfo().getSetting("display name", userName);
			if (displayName == null) {
				ok = false;
			}
		}

		if (ok) {
			// Downloads are forced Off on every OS family except Windows, before the handler is
			// built with that mode.
			if (PlatformInfo.getOsFamilyId() != PlatformInfo.OS_WINDOWS) {
				downloadMode = DOWNLOAD_OFF;
			}
			fileHandler = new FileRequestHandler(getCodeBase(), downloadMode);
			grantFileAccess();
		}

		return ok;
	}

	// from Applet

	public void start() {
		DebugLog.log(16, "CDMChannel::start()");
		super.start();
		// A new thread is made only when none exists or the previous one has finished. Its name is
		// the caller's thread name plus "_" and the instance id.
		if (thread == null || !thread.isAlive()) {
			startRequested = true;
			thread = new Thread(this, new String(Thread.currentThread().getName() + "_" + instanceId));
			// The bit is set before the thread starts, so run's later check passes unless destroy
			// clears it first.
			setOkToStart(true);
			thread.start();
		}
	}

	public void stop() {
		DebugLog.log(16, "CDMChannel::stop()");
		super.stop();
	}

	// from Runnable

	public void run() {
		if (!initialised) {
			return;
		}
		boolean ok = true;

		// A true result ends the thread before any setup; the second call below ignores its
		// result.
		if (waitForProxy() == true) {
			return;
		}

		DebugLog.log(16, "CDMChannel::run()");

		if (runEnabled == false) {
			return;
		}

		if (PlatformInfo.getOsFamilyId() != PlatformInfo.OS_WINDOWS) {
			return;
		}
		waitForProxy();

		try {
			// Sleeping 2000 ms leaves a window in which destroy can clear this instance's bit, so
			// the check below stops the setup.
			Thread.currentThread().sleep(2000);
		} catch (InterruptedException ex) {
		}
		if (isOkToStart() == false) {
			return;
		}

		ok = initAsad();
		if (!ok) {
			DebugLog.log(1, "initAsad failed");
			this.failCount = 0;
			return;
		}
		// The transport stays paused for up to 30000 ms while the connection and drives are set
		// up, and it is resumed on both exit paths below.
		transport.pause(30000);

		try {
			onceOnlyInitialize();
		} catch (SecurityException se) {
			DebugLog.log(1, "CDMChannel::file access denied");
			ok = false;
		} catch (IllegalAccessError iae) {
		}

		if (startRequested == true && ok == true) {
			// On success the references are dropped and initialised is cleared, so a later thread
			// from start returns at once.
			transport.resume();
			transport = null;
			thread = null;
			initialised = false;
			return;
		}
		DebugLog.log(1, "initAsad failed");
		this.failCount = 0;
		transport.resume();

	}

	public void onConnectionError(Transport source, Exception e) {
	}

	public void onSessionError(Transport source, Exception e) {
	}

	public void onSessionStart(Transport source) {
	}

	public void onSessionEnd(Transport source) {
	}

	public boolean onPrompt(Transport source, String prompt, boolean visible) {
		// Simply echoes the visible flag back to the caller.
		return visible;
	}

	public void onSessionClose(Transport source) {
	}

	public void configure(String title, int state, String message, int timeout, int layout,
			int panel, int text) {
		DebugLog.log(16, "CDMChannel::timedProgress()");
	}

	public void showMessage(int state, String message) {
		DebugLog.log(16, "CDMChannel::progress()");
	}

	public void startSession(BaseDialog dlg) throws LaunchException {
		DebugLog.log(16, "CDMChannel::addDialog()");
	}

	public SessionState getSessionData() {
		DebugLog.log(16, "CDMChannel::getSessionState()");
		return sessionState;
	}

	public String getParameter2(String param) {
		DebugLog.log(16, "CDMChannel::getAttribute()");
		return TextUtil.getAppletParameter(this, param);
	}

	public void removeTimer() {
		DebugLog.log(16, "CDMChannel::removeTimer()");
	}

	public Frame getParentFrame() {
		DebugLog.log(16, "CDMChannel::getFrame()");
		return AwtHelper.getEnclosingFrame((Component) this);
	}

	public void releaseResources() {
		DebugLog.log(16, "CDMChannel::killAWTFrame()");
	}

	public void onStateChanged(int state, boolean socketClosed, boolean userRequestedLogout) {
		DebugLog.log(16, "CDMChannel::notifyState()");
	}

	public Applet getApplet() {
		DebugLog.log(16, "CDMChannel::getApplet()");
		return this;
	}

	public void onConfigured() {
		DebugLog.log(16, "CDMChannel::initialisedCDE()");
	}

	/**
	 * The header's first field is the full message length; a chunk whose length differs is
	 * buffered, and only a completed buffer is parsed. For example, a header announcing 100 bytes
	 * with a 60-byte chunk is stored and the method returns; a following 40-byte chunk completes
	 * the 100 bytes and is parsed.
	 */
	public void onData(byte[] data, int len) {

		DebugLog.log(16, "CDMChannel::gotData() " + data.length + " bytes");
		TvPacket tvp = new TvPacket(data);
		FiveIntPacket fivep = new FiveIntPacket(tvp);
		FiveIntPacket response = null;

		//
		// check if we need to join this to a stored partial packet
		//
		if (fivep.getFirst() != data.length) {
			if (bufferPartial(data, fivep.getFirst()) < 0) {
				return;
			}
			tvp = new TvPacket(pendingBuffer);
			fivep = new FiveIntPacket(tvp);
			pendingLength = 0;
			pendingBuffer = null;
		}

		DebugLog.log(32, "CDMChannel::got AIPD message " + fivep);

		// File-access privilege is requested on every message before dispatch; a failure is only
		// logged and the request still proceeds.
		Method m = AwtHelper.getEnablePrivilegeMethod();
		if (m != null) {
			try {
				m.invoke(null, new Object[] { "UniversalFileAccess" });
			} catch (Exception ex) {
				DebugLog.log(1, "Netscape privilege for file access failed");
			}
		} else {
			DebugLog.log(1, "Netscape privilege for file access failed");
		}

		// An invalid message gets no reply at all.
		if (!fivep.isValid()) {
			DebugLog.log(1, "CDMChannel::received invalid AIPD message");
			return;
		}
		// The fourth field selects the operation. Code 5 and any unknown code fall to the default
		// case, leaving response null; sendResponse then catches the resulting
		// NullPointerException, so nothing is sent.
		switch (fivep.getFourth()) {
		case 0: {
			response = fileHandler.handleInit(fivep, new StringValue(cde.getWebtopName()),
					new StringValue(userName), new StringValue(displayName));
		}
			break;
		case 1:
			DebugLog.log(4, "CDMChannel::received AIPDStat request");
			response = fileHandler.handleStat(fivep);
			break;
		case 2:
			DebugLog.log(4, "CDMChannel::received AIPDOpenDir request");
			response = fileHandler.handleOpenDir(fivep);
			break;
		case 3:
			DebugLog.log(4, "CDMChannel::received AIPDReadDir request");
			response = fileHandler.handleReadDir(fivep);
			break;
		case 4:
			DebugLog.log(4, "CDMChannel::received AIPDSeekDir request");
			response = fileHandler.handleSeekDir(fivep);
			break;
		case 6:
			DebugLog.log(4, "CDMChannel::received AIPDCloseDir request");
			response = fileHandler.handleCloseDir(fivep);
			break;
		case 7:
			DebugLog.log(4, "CDMChannel::received AIPDMkDir request");
			response = fileHandler.handleMkDir(fivep);
			break;
		case 8:
			DebugLog.log(4, "CDMChannel::received AIPDRmDir request");
			response = fileHandler.handleRmDir(fivep);
			break;
		case 9:
			DebugLog.log(4, "CDMChannel::received AIPDChmod request");
			response = fileHandler.handleChmod(fivep);
			break;
		case 10:
			DebugLog.log(4, "CDMChannel::received AIPDSysStat request");
			response = fileHandler.handleSysStat(fivep);
			break;
		case 11:
			DebugLog.log(4, "CDMChannel::received AIPDOpen request");
			response = fileHandler.handleOpen(fivep);
			break;
		case 12:
			DebugLog.log(4, "CDMChannel::received AIPDClose request");
			response = fileHandler.handleClose(fivep);
			break;
		case 13:
			DebugLog.log(4, "CDMChannel::received AIPDRead request");
			response = fileHandler.handleRead(fivep);
			break;
		case 14:
			DebugLog.log(4, "CDMChannel::received AIPDWrite request");
			response = fileHandler.handleWrite(fivep);
			break;
		case 15:
			DebugLog.log(4, "CDMChannel::received AIPDDelete request");
			response = fileHandler.handleDelete(fivep);
			break;
		case 16:
			DebugLog.log(4, "CDMChannel::received AIPDSeek request");
			response = fileHandler.handleSeek(fivep);
			break;
		case 17:
			DebugLog.log(4, "CDMChannel::received AIPDUtime request");
			response = fileHandler.handleSetFileTimes(fivep);
			break;
		case 18:
			DebugLog.log(4, "CDMChannel::received AIPDRename request");
			response = fileHandler.handleRename(fivep);
			break;
		case 19:
			DebugLog.log(4, "CDMChannel::received AIPDRewindDir request");
			response = fileHandler.handleRewindDir(fivep);
			break;
		case 20:
			DebugLog.log(4, "CDMChannel::received AIPDTruncate request");
			response = fileHandler.handleTruncate(fivep);
			break;
		default: {
			DebugLog.log(1, "CDMChannel::unrecognised AIPD command");
		}
		}
		// The third field is the request's tag, copied into the reply so the peer can match them.
		sendResponse(response, fivep.getThird());
	}

	/**
	 * A null packet or a send failure is logged and not rethrown, so onData never fails because of
	 * a reply.
	 */
	private void sendResponse(FiveIntPacket fpack, int tag) {
		try {
			fpack.setThird(tag);
			byte[] res = fpack.getData();
			DebugLog.log(32, "AIPD -> " + fpack.toString());
			cde.send(res);
		} catch (NullPointerException npe) {
			DebugLog.log(1, "CDMChannel::invalid AIPD response");
		} catch (IOException ioe) {
			DebugLog.log(1, "CDMChannel::cannot send AIPD response");
		}
	}

	/**
	 * Returns 0 once the buffered bytes reach the announced total, and -1 while still waiting or
	 * after an error. On an error the partial message is dropped, along with the chunk that caused
	 * it.
	 */
	private int bufferPartial(byte[] data, int totalLength) {
		if (pendingLength > 0) {
			// A later chunk must fit in the remaining space. With a total of 100 and 60 bytes
			// held, a 50-byte chunk discards everything, while a 40-byte chunk brings the count to
			// 100 and returns 0.
			if (pendingTotal - pendingLength < data.length) {
				DebugLog.log(1, "Cannot build complete AIPD message");
				pendingLength = 0;
				pendingTotal = 0;
				pendingBuffer = null;
				return -1;
			}
			byte[] grown = new byte[pendingLength + data.length];
			System.arraycopy(pendingBuffer, 0, grown, 0, pendingLength);
			System.arraycopy(data, 0, grown, pendingLength, data.length);
			pendingBuffer = grown;
			DebugLog.log(4, "CDMChannel::appending bytes " + data.length);
			pendingLength += data.length;
		} else {
			// A first fragment larger than its announced total cannot be completed.
			if (totalLength < data.length) {
				DebugLog.log(1, "Cannot build complete AIPD message");
				pendingLength = 0;
				pendingTotal = 0;
				pendingBuffer = null;
				return -1;
			}
			pendingTotal = totalLength;
			pendingBuffer = new byte[data.length];
			pendingLength = data.length;
			System.arraycopy(data, 0, pendingBuffer, 0, data.length);
			DebugLog.log(4, "CDMChannel::storing partial message " + data.length + " bytes");
			// The first fragment is copied and always reports that more data is needed.
			return -1;
		}
		if (pendingLength < pendingTotal) {
			return -1;
		}
		return 0;
	}

	/**
	 * Acts only for a pure-Java handler on Windows. It requests the privilege, then registers a
	 * listing for the c:\ root with the shared directory instance.
	 */
	private void grantFileAccess() {
		if (!fileHandler.isPureJava() || PlatformInfo.getOsFamilyId() != PlatformInfo.OS_WINDOWS) {
			return;
		}
		Method m = AwtHelper.getEnablePrivilegeMethod();
		if (m != null) {
			try {
				m.invoke(null, new Object[] { "UniversalFileAccess" });
			} catch (Exception ex) {
				DebugLog.log(1, "Netscape privilege for file access failed");
			}
		} else {
			DebugLog.log(1, "Netscape privilege for file access failed");
		}
		DirectoryListener dir = CdmDirectory.getInstance();
		dir.addListing("c:\\", true);
	}
}
