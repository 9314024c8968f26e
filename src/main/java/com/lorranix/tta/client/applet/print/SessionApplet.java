/*
 * Sets up a client session channel from launch parameters. startSession copies the parameters into
 * sessionParams, prepares session state, and then initCdm reads the user and display names from
 * them. initCde passes the same sessionParams to cde once the superclass setup succeeds, and turns
 * off auto launch. getParameters reports a map of drive entries, which is filled only on Windows.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SessionApplet extends com.lorranix.tta.client.cdm.CdmChannel
{
	public SessionApplet(URL codeBase)
	{
		super();
		this.codeBase = codeBase;
		fileHandler = new com.lorranix.tta.client.cdm.FileRequestHandler(this.codeBase,
				"On");
	}

	public URL getCodeBase()
	{
		return codeBase;
	}

	/**
	 * On any platform other than Windows, the returned map is empty.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable getParameters()
	{
		Hashtable driveMap = new Hashtable();

		if (PlatformInfo.getOsFamilyId() == PlatformInfo.OS_WINDOWS)
		{
			Vector entries = null;

			// A pure-Java file handler supplies its own entries; otherwise the drives are enumerated
			// here.
			if (fileHandler.isPureJava())
			{
				entries = fileHandler.getEntries();
			}
			else
			{
				com.lorranix.tta.client.cdm.CdmTasks tasks =
					new com.lorranix.tta.client.cdm.CdmTasks();
				entries = tasks.enumerateDrives();
			}

			try
			{
				// the entries alternate between a key and its value
				Enumeration pairs = entries.elements();
				// Entries are read two at a time; for example, [k1, 1, k2, 2] gives {k1=1, k2=2}.
				// An odd count or a wrong type throws, the exception is printed, and the pairs
				// already read are kept.
				while (pairs.hasMoreElements())
				{
					String key = (String)pairs.nextElement();
					Integer value = (Integer)pairs.nextElement();
					driveMap.put(key, value);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return driveMap;
	}

	public void startSession(SoapMethodCall params, String message)
	{
		LaunchRequest request = LaunchRequest.fromElement(null, null, params);
		request.setProxyAuth(message);
		sessionParams = new Hashtable();
		request.fillParameters(sessionParams);

		// the session port is passed on as a string
		Object o = sessionParams.get("scottasessionport");
		if (o != null)
		{
			sessionParams.put("scottasessionport", o.toString());
		}

		// Session state must exist before its host is cleared, and sessionParams must be
		// filled before initCdm reads the owner and cn.
		initSessionState();
		getSessionData().setHost("");

		initCdm();
	}

	/**
	 * onceOnlyInitialize runs first. Then the owner becomes userName and cn becomes displayName,
	 * with displayName falling back to userName when cn is absent. Any exception is printed and
	 * gives false, and startSession ignores that result.
	 */
	private boolean initCdm()
	{
		System.out.println("Need to do CDM init");

		try
		{
			onceOnlyInitialize();

			userName = (String)sessionParams.get("scottasessionowner");
			displayName = (String)sessionParams.get("cn");

			if (displayName == null)
			{
				displayName = userName;
			}

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True only when a file handler exists and reports that it is pure Java.
	 */
	public boolean isSessionActive()
	{
		boolean result = false;
		if (fileHandler != null)
		{
			result = fileHandler.isPureJava();
		}
		return result;
	}

	/**
	 * The extra setup runs only when the superclass setup succeeds; sessionParams is still null if
	 * startSession has not run.
	 */
	protected boolean initCde() throws SecurityException
	{
		if (super.initCde())
		{
			cde.setAutoLaunch(false);
			cde.setSessionParams(sessionParams);
			return true;
		}
		else
		{
			return false;
		}		
	}
	public boolean isEnabled()
	{
		return true;
	}

	private URL codeBase;
	/**
	 * Launch parameters from the last startSession call.
	 */
	private Hashtable sessionParams;
}
