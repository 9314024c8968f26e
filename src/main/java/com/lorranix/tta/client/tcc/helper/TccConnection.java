/*
 * Opens a client socket to a port on the local host and routes SOAP traffic by method name. It
 * forwards requests named ns1:webserver and ns1:doLaunch, and responses named
 * ns1:helperAgedPassword. Faults and read errors get no handling, and other names are only logged.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.messages.TccSettings;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Connection to the client component on a local port; SOAP requests it receives go to the
 * HelperListener, and run reads messages until the connection ends.
 */
public final class TccConnection extends VaipConnection implements Runnable
{
	/**
	 * The privilege is requested reflectively, and only when TccSettings supplies the method; any
	 * failure there is ignored and the socket is still attempted. getByName(null) gives the
	 * loopback address. An IOException from the socket reaches the caller, but an
	 * UnknownHostException returns an object with no socket attached and a null handler.
	 */
	public TccConnection(HelperListener listener, int port) throws IOException
	{
		// ask for the privilege needed to open the local socket
		Method enablePrivilegeMethod = TccSettings.getEnablePrivilegeMethod();
		try
		{
			if (enablePrivilegeMethod != null)
			{
				enablePrivilegeMethod.invoke(null, new Object[] {"UniversalConnect"});
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			InetAddress localhost = InetAddress.getByName(null);
			Socket s = new Socket(localhost, port);
			attachSocket(s);
			handler = listener;

		}
		catch (UnknownHostException e)
		{
			return;
		}
	}

	protected void handleResponse(HttpResponse packet, SoapFault fault)
	{
	}

	/**
	 * With no handler set, the response is only logged; only ns1:helperAgedPassword is forwarded
	 * to the handler.
	 */
	protected void handleResponse(HttpResponse packet, SoapResponse response)
	{
		if (handler == null)
		{
			Log.debug("No handle for SOAP response " + response.getName());
			return;
		}
		if (response.matchesName("ns1:helperAgedPassword"))
		{
			Log.debug("Received response for ns1:helperAgedPassword");
			handler.handleResponse(packet, response);
		}
		else
		{
			Log.error("Unrecognised response " + response.getName());
		}
	}

	protected void handleRequest(SoapPostRequest request, SoapMethodCall params)
	{
		String subject = params.getName();
		Log.debug("Received SOAP RPC request " + subject);
		if (subject == null || handler == null)
		{
			return;
		}
		// webserver goes through onWebserver and doLaunch through onDoLaunch; any other
		// method name is logged and dropped.
		if (subject.equals("ns1:webserver"))
		{
			handler.onWebserver(request, params);
		}
		else if (subject.equals("ns1:doLaunch"))
		{
			handler.onDoLaunch(request, params);
		}
		else
		{
			Log.error("Unrecognised response " + subject);
			return;
		}
	}

	protected void onReadError()
	{
	}

	public String toString()
	{
		return "TCC Connection";
	}

	public void run()
	{
		readLoop();
	}

	private HelperListener handler;
}
