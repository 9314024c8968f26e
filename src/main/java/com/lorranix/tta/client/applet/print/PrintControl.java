/*
 * Bridges print requests arriving over the launch channel to a print data engine (pde) and tracks
 * two states: the engine's, in pdeState, and the UI print state set through setPrintState. run or
 * ensureInitialized builds the engine through initPde. execute, the LaunchTask callback, then
 * reads the printer list from it into printerInfoText, unless setPrinterInfo has already filled
 * it. onPrintRequest queues each job in jobQueue, which the engine is also given as both of its
 * queues, and releases the head job only while the UI is ready and the engine is missing or its
 * thread is gone. setControls maps each reported engine state to a UI state and can clear
 * printThread so startPrintControl may start a fresh one.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.printing.ClientPrintJob;
import com.lorranix.tta.client.printing.DebugLog;
import com.lorranix.tta.client.printing.PrintDataEngine;
import com.lorranix.tta.client.printing.PrintJobHost;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.applet.soap.rpc.LaunchDispatcher;

import java.applet.Applet;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PrintControl extends com.lorranix.tta.client.printing.PrintApplet implements LaunchTask
{
	public static final long POLL_INTERVAL_MS = 60000;

	/**
	 * -1 lies outside PDE_STATE_NAMES, so logs show the engine state as "invalid" until
	 * setControls records a reported state.
	 */
	public PrintControl(URL codeBase)
	{
		this.codeBase = codeBase;
		pdeState = -1;
	}

	/**
	 * Sets the DebugLog level once, when the class loads, from the Log flags; when both DEBUG and
	 * ERROR are set the DEBUG branch wins, and with neither set the level is 0.
	 */
	static
	{
		if ((Log.getFlags() & Log.DEBUG) != 0)
		{
			DebugLog.setLevel(79);
		}
		else if ((Log.getFlags() & Log.ERROR) != 0)
		{
			DebugLog.setLevel(7);
		}
		else
		{
			DebugLog.setLevel(0);
		}
	}

	/**
	 * Queues a job named by the jobname parameter and may start printing at once. Nothing is
	 * released unless jobQueue has ready jobs and the UI state is STATE_READY. Even then the head
	 * job is released only when there is no engine or the engine thread is gone; otherwise the job
	 * waits in jobQueue. A missing-parameter exception is printed and the request is dropped.
	 */
	public void onPrintRequest(LaunchDispatcher channel, SoapPostRequest request, SoapMethodCall params)
	{
		try
		{
			String id = params.getString("jobname");
			// A null name drops the request before any job is built, so nothing is queued.
			if (id == null)
			{
				Log.error("Missing job name");
				return;
			}

			AppletPrintJob newJob = new AppletPrintJob(id, channel, request, params);
			// The result of addJob only decides whether the info line is logged; the ready check
			// below runs either way.
			if (jobQueue.addJob(newJob))
			{
				EventLogger.logInfo("Received print job " + id);
			}

			int currentState = getState();
			Log.log(Log.DEBUG, pendingJobCount() + " pending print job(s)" + ", current state is " + STATE_NAMES[currentState] + ", current PDE state is " + stateName(pdeState));

			if (hasPendingJobs() && currentState == STATE_READY)
			{
				EventLogger.logInfo("Printing all pending jobs");
				jobQueue.dump();
				if (pde == null || pdeState == PrintJobHost.STATE_THREAD_GONE)
				{
					// nextJob reads the head of the queue and releaseJob calls
					// requestParameters(null) on it; the queue is not changed here.
					releaseJob(nextJob());
				}
			}
		}
		catch (NoSuchParameterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the launch parameters into a fresh params table, hands that table and the external
	 * DNS name to the engine, then starts the engine thread. It needs pde, so initPdeSession must
	 * have run first; without it only an error is logged.
	 */
	public void startPrintControl(SoapMethodCall params, String message)
	{
		if (pde != null)
		{
			LaunchRequest request = LaunchRequest.fromElement(null, null, params);
			request.setProxyAuth(message);
			this.params = new Hashtable();
			request.fillParameters(this.params);
	
			// the session port is passed on as a string
			Object o = this.params.get("scottasessionport");
			if (o != null)
			{
				this.params.put("scottasessionport", o.toString());
			}
			// A missing external DNS name passes null to setLaunchServer.
			String s = (String)this.params.get("scottasessionexternaldnsname");
			pde.setLaunchServer(s);
			pde.setSessionTable(this.params);

			prepareRequest();
			getSessionData().setHost("");
			list();
	
			// setControls sets printThread to null on STATE_THREAD_GONE or STATE_ERROR, which lets
			// a later call start a new thread for the current pde.
			if (printThread == null)
			{
				Log.debug("Starting PDE thread");
				printThread = new Thread(pde, "PrintControl PDE thread");
				printThread.start();
			}
		}
		else
		{
			Log.error("No PDE.  Can't start PPE.");
		}
	}

	/**
	 * Counts only the jobs that countReady reports, not every queued job.
	 */
	public final int pendingJobCount()
	{
		return jobQueue.countReady();
	}

	public final boolean hasPendingJobs()
	{
		return (pendingJobCount() == 0 ? false : true);
	}

	/**
	 * Returns the head of the queue from peekJob, cast to AppletPrintJob; releaseJob accepts a
	 * null result.
	 */
	private AppletPrintJob nextJob()
	{
		return (AppletPrintJob)jobQueue.peekJob();
	}

	/**
	 * Out-of-range values, including the starting -1, give "invalid" instead of throwing.
	 */
	private String stateName(int state)
	{
		try
		{
			return PrintJobHost.PDE_STATE_NAMES[state];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return "invalid";
		}
	}

	private void releaseJob(AppletPrintJob job)
	{
		if (job != null)
		{
			job.requestParameters(null);
		}
	}

	/**
	 * Maps state numbers 0 to 9 to display text; for example, 4 gives "Printer offline", and any
	 * other number gives an empty string.
	 */
	public static final String stateMessage(int state)
	{
		switch (state)
		{
			case 0:
				return "Printer is initializing";
			case 1:
				return "Printer ready";
			case 2:
				return "Printing";
			case 3:
				return "Printer paused";
			case 4:
				return "Printer offline";
			case 5:
				return "Printer paused by Administrator";
			case 6:
				return "Printer disabled by Administrator";
			case 7:
				return "Can't print";
			case 8:
				return "Print error";
			case 9:
				return "Cancelling print jobs";
			default:
				return "";
		}
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	/**
	 * Runs initPde while initialized is false and returns false only if it throws. Only execute
	 * sets initialized, so until that callback runs, every call repeats initPde and builds a new
	 * engine.
	 */
	public boolean ensureInitialized()
	{
		if (!isInitialized())
		{
			Log.log(Log.DEBUG, "Need to do printer init");
			try
			{
				initPde();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public String getDefaultPrinterName()
	{
		com.lorranix.tta.client.printing.PrinterInfo printer = getPrinterInfo();
		if (printer == null)
		{
			return null;
		}
		else
		{
			return printer.getName();
		}
	}

	public String getDriverName()
	{
		com.lorranix.tta.client.printing.PrinterInfo printer = getPrinterInfo();
		if (printer == null)
		{
			return null;
		}
		else
		{
			return printer.getDriverName();
		}
	}

	public Applet getApplet()
	{
		return this;
	}

	/**
	 * Records the engine state in pdeState and moves the UI state to match: STATE_INIT,
	 * STATE_THREAD_GONE and STATE_ERROR give STATE_READY, and STATE_RUNNING gives STATE_PRINTING.
	 * Any other state only updates pdeState.
	 */
	public void setControls(int newState, boolean cancelFlag, boolean pauseFlag)
	{
		Log.log(Log.DEBUG, "New PDE state is " + stateName(newState) + ", old PDE state is " + stateName(pdeState) + ", cancel flag is " + cancelFlag + ", pause flag is " + pauseFlag + ", current UI state is " + STATE_NAMES[getState()]);

		// A repeated state is skipped, except STATE_ERROR and STATE_RUNNING, which are handled
		// again each time they are reported.
		if (pdeState == newState && pdeState != PrintJobHost.STATE_ERROR && pdeState != PrintJobHost.STATE_RUNNING)
		{
			// no change
			return;
		}

		pdeState = newState;

		switch (pdeState)
		{
			case PrintJobHost.STATE_INIT:
			{
				setPrintState(STATE_READY);
				break;
			}
			case PrintJobHost.STATE_RUNNING:
			{
				setPrintState(STATE_PRINTING);
				break;
			}
			case PrintJobHost.STATE_THREAD_GONE:
			{
				setPrintState(STATE_READY);
				// Dropping the thread reference lets startPrintControl start a new PDE thread.
				printThread = null;
				break;
			}
			case PrintJobHost.STATE_ERROR:
			{
				setPrintState(STATE_READY);
				printThread = null;
				break;
			}
		}
	}

	/**
	 * Thread entry point; a SecurityException from initPde is printed and the thread then ends.
	 */
	public void run()
	{
		try
		{
			initPde();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * On failure, the printer's connection type is set to 4 only if none is set yet, and
	 * errorState becomes 4. A SecurityException from initPdeSession passes to the caller.
	 */
	protected void initPde() throws SecurityException
	{
		if (initPdeSession() == false)
		{
			Log.log(Log.ERROR,
					"initPDE failed");

			if (getPrinterInfo().hasConnectionType() == false)
			{
				getPrinterInfo().setConnectionType(4);
			}
			errorState = 4;
		}
	}

	/**
	 * Builds a new PrintDataEngine on each call, replacing any earlier pde, and asks it to select
	 * a printer using getStatus(), which is null until printers are known. The outcome sets the UI
	 * state: STATE_CANTPRINT with false, or STATE_READY with true.
	 */
	protected boolean initPdeSession() throws SecurityException
	{
		if ((Log.getFlags() & Log.DEBUG) != 0)
		{
			if (params != null)
			{
				// With DEBUG logging on, each key = value pair of params goes to standard output,
				// not to Log.
				Enumeration e = params.keys();
				Log.log(Log.DEBUG, "AIP/L parameters are:");
				while (e.hasMoreElements())
				{
					Object key = e.nextElement();
					Object value = params.get(key);
					System.out.println("\t" + key + " = " + value);
				}
			}
			else
			{
				Log.log(Log.DEBUG, "No AIP/L parameters");
			}
		}
		pde = new PrintDataEngine(this, getPrinterInfo(), getUnixTempDir(),
				getWindowsTempDir(), useNative, transport, isFirewallTraversal(), false);
		pde.setServerVersion(420983);
		// jobQueue is passed as both queues, so the engine and onPrintRequest work on the same set
		// of jobs.
		pde.setJobQueues(jobQueue, jobQueue);

		Log.log(Log.DEBUG, "About to start PDE/PPE with info " + getStatus());
		if (pde.selectPrinter(this, getStatus()) == false)
		{
			setPrintState(STATE_CANTPRINT);
			return false;
		}
		else
		{
			setPrintState(STATE_READY);
			return true;
		}
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * The listener is one-shot: execute runs it once and then sets it to null.
	 */
	public void setListener(LaunchTask listener)
	{
		this.listener = listener;
	}

	/**
	 * Strips double quotes and whitespace from both ends and keeps any inside. For example, `
	 * "Lab 2" ` gives `Lab 2` and `"a"b"` gives `a"b`. A string made only of quotes and spaces
	 * gives an empty string, and null returns null.
	 */
	private static String trimQuotes(String key)
	{
		if (key == null)
		{
			return null;
		}
		int left = 0;
		int right = key.length();
		// Each loop stops where it meets the other, so left never passes right and the substring
		// bounds stay valid.
		while (left < right)
		{
			char leftChar = key.charAt(left);
			if (leftChar == '"' || Character.isWhitespace(leftChar) == true)
			{
				left++;
			}
			else
			{
				break;
			}
		}
		while (right > left)
		{
			char rightChar = key.charAt(right - 1);
			if (rightChar == '"' || Character.isWhitespace(rightChar) == true)
			{
				right--;
			}
			else
			{
				break;
			}
		}

		return key.substring(left, right);
	}
	@SuppressWarnings("unchecked")
	public Enumeration getPrinters()
	{
		return printers.elements();
	}

	/**
	 * Vector.contains compares with equals, so a printer equal to one already listed is not added
	 * a second time.
	 */
	@SuppressWarnings("unchecked")
	private void addPrinter(PrinterInfo printer)
	{
		if (printers.contains(printer) == false)
		{
			printers.addElement(printer);
		}
	}

	/**
	 * Only the first accepted call has any effect: once printerInfoText is set, or when
	 * isPrinterSupported is false, the input is ignored. Text containing pn=, dp= or dn= is stored
	 * as it is, without adding to printers; any other text is read as printer=driver or as a bare
	 * name.
	 */
	public void setPrinterInfo(String rawPrinterInfo)
	{
		if (printerInfoText != null || !isPrinterSupported())
		{
			return;
		}

		if (rawPrinterInfo.indexOf("pn=") >= 0 ||
			rawPrinterInfo.indexOf("dp=") >= 0 ||
			rawPrinterInfo.indexOf("dn=") >= 0)
		{
			printerInfoText = rawPrinterInfo;
		}
		else
		{
			String printerName = null, driverName = null;
			// Splits at the first '=', so a=b=c gives printer a and driver b=c. For example, "Lab
			// 2"="PS" gives printer Lab 2 and driver PS after trimQuotes.
			int equalPos = rawPrinterInfo.indexOf('=');
			int length = rawPrinterInfo.length();
			if (equalPos >= 0)
			{
				Log.log(Log.DEBUG, "Given printer info " + rawPrinterInfo + "\nWill process");
				// An '=' as the first or last character is rejected with a warning, which leaves
				// printerInfoText null for a later call.
				if (equalPos == length - 1 || equalPos == 0)
				{
					EventLogger.logWarning("Invalid printer info " + rawPrinterInfo);
					return;
				}
				String left = rawPrinterInfo.substring(0, equalPos);
				String right = rawPrinterInfo.substring(equalPos + 1, length);
				printerName = trimQuotes(left);
				driverName = trimQuotes(right);
				Log.log(Log.DEBUG, "Printer name (pn) is " + printerName + "\nDriver name (dn) is " + driverName);
			}
			else
			{
				// Without an '=', the whole text names both the printer and the driver.
				printerName = rawPrinterInfo;
				driverName = printerName;
			}

			PrinterInfo printer = new PrinterInfo(printerName, "", driverName, "", true);
			addPrinter(printer);
			// Once printerInfoText is set, importPrinters and any later setPrinterInfo call do
			// nothing.
			printerInfoText = printer.toString();
		}
	}

	/**
	 * Turns each printer that info reports into a PrinterInfo, adds it to printers and appends its
	 * toString text to printerInfoText. Nothing happens when printerInfoText is already set, for
	 * example by setPrinterInfo.
	 */
	private void importPrinters(ClientPrintJob info)
	{
		if (printerInfoText != null)
		{
			return;
		}
		
		StringBuffer buffer = new StringBuffer();
		int count = info.getPrinterCount();
		boolean print = isPrinterSupported();
		
		// With no printers on a supported platform, printerInfoText stays null so the server can fill
		// it later. On an unsupported platform an empty string is stored.
		if (count == 0 && print)
		{
			Log.log(Log.DEBUG, "The server will tell us about the printer later");
			return;
		}

		for (int i = 0; i < count; i++)
		{
			PrinterInfo printer = new PrinterInfo(info, i, print);
			addPrinter(printer);
			buffer.append(printer.toString());
		}
		printerInfoText = buffer.toString();

		Log.log(Log.DEBUG, count + " printers.  Raw printer info is " + printerInfoText);
	}
	
	/**
	 * True only for the Unix family, or for a Macintosh whose OS id is MAC_OSX_ID.
	 */
	private boolean isPrinterSupported()
	{
		int os = PlatformInfo.getOsFamilyId();
		if (os == PlatformInfo.OS_UNIX ||
			(os == PlatformInfo.OS_MACINTOSH &&
				PlatformInfo.getOsId() == PlatformInfo.MAC_OSX_ID))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * LaunchTask callback that marks the control initialized. Printers are read from the engine
	 * only while printerInfoText is still null; after they are imported, the UI goes to
	 * STATE_READY and the engine's state is set to STATE_THREAD_GONE. The listener, if one is set,
	 * runs last on every path.
	 */
	public void execute()
	{
		EventLogger.logInfo("Print capabilities found");

		// initialized is set before printer detection, so isInitialized returns true even when no
		// printers are found.
		initialized = true;
		if (getStatus() != null)
		{
			Log.log(Log.DEBUG, "Already determined printers");
		}
		else if (pde != null)
		{
			ClientPrintJob info = pde.getPrinter();
			if (info != null)
			{
				importPrinters(info);
				setPrintState(STATE_READY);
				pde.setState(PrintJobHost.STATE_THREAD_GONE); 
			}
			else
			{
				Log.log(Log.ERROR, "Can't determine printers: no [artificial] print job");
			}
		}
		else
		{
			Log.log(Log.ERROR, "PrintControl.doInit(): can't find a PDE");
		}

		if (listener != null)
		{
			listener.execute();
			listener = null;
		}
	}

	/**
	 * Null until setPrinterInfo or importPrinters fills it; initPdeSession also passes it to
	 * selectPrinter.
	 */
	public String getStatus()
	{
		return printerInfoText;
	}

	private URL codeBase;
	/**
	 * Launch parameters from the last startPrintControl call; before that call it is null, and
	 * initPdeSession's debug dump reports that case.
	 */
	private Hashtable params;
	private int printerFlags;
	/**
	 * Shared with the engine as both of its queues in initPdeSession.
	 */
	private JobQueue jobQueue = new JobQueue();
	private String printerInfoText;
	private boolean initialized = false;
	private LaunchTask listener;
	@SuppressWarnings("unchecked")
	private Vector printers = new Vector();
}
