/*
 * Opens a socket to a port on the local host and routes incoming SOAP traffic to a
 * PluginEventHandler. Requests named ns1:webserver and ns1:doLaunch go to handleCommand and
 * handleDoLaunch. Responses named ns1:helperAgedPassword go to handleNotice. Anything else is only
 * logged, and faults and read errors are dropped. Reading happens in the inherited readLoop, which
 * runs on whichever thread starts this Runnable.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.messages.TccSettings;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SoapConnection extends VaipConnection implements Runnable {


	private PluginEventHandler handler;


	/**
	 * Initialises a connection to the TCC running at the
	 * specifed IP port on the local host.
	 *
	 * @param port	IP port number
	 * @exception IOException if the connection cannot be made
	 */
	public SoapConnection(final PluginEventHandler handler, final int port)
		throws IOException {
		super();

		// Attempt to enable local connectivity.
		Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
		// The privilege method is invoked statically with "UniversalConnect" only when it is
		// available. Any failure is swallowed, so the connection attempt still goes ahead.
		if (enablePrivilege != null) {
			try {
				enablePrivilege.invoke(null, new Object[] { "UniversalConnect" });
			}
			catch (Exception e) {
				// ignored
			}
		}

		try {
			// A null host name resolves to the loopback address. If the lookup fails, the
			// exception is swallowed and handler stays null. Other IOExceptions from opening the
			// socket propagate to the caller.
			super.attachSocket(new Socket(InetAddress.getByName(null), port));
			this.handler = handler;

		}
		catch (UnknownHostException uhe) {}
	}


	/* (non-Javadoc)
	 * @see VaipConnection#handleResponse(HttpResponse, SoapFault)
	 */
	protected void handleResponse(
		final HttpResponse response, final SoapFault fault) {
	}

	/* (non-Javadoc)
	 * @see VaipConnection#handleResponse(HttpResponse, SoapResponse)
	 */
	protected void handleResponse(
		final HttpResponse response, final SoapResponse body) {
		// handler is null when the constructor's host lookup failed or null was passed in, so the
		// response is only logged.
		if (handler == null) {
			DebugLog.logDebug("No handle for SOAP response " + body.getName());
		}
		else if (body.matchesName("ns1:helperAgedPassword")) {
			DebugLog.logDebug("Received response for ns1:helperAgedPassword");
			handler.handleNotice(response, body);
		}
		else {
			DebugLog.logInfo("Unrecognised response " + body.getName());
		}
	}

	/* (non-Javadoc)
	 * @see VaipConnection#handleRequest(SoapPostRequest, SoapMethodCall)
	 */
	protected void handleRequest(
		final SoapPostRequest request, final SoapMethodCall method) {
		String requestName;
		requestName = method.getName();
		DebugLog.logDebug("Received SOAP RPC request " + requestName);
		// A request with a null name, or one arriving while there is no handler, is dropped
		// without logging. Names must match exactly, including the ns1 prefix.
		if ((requestName != null) && (handler != null)) {
			if (requestName.equals("ns1:webserver")) {
				handler.handleCommand(request, method);
			}
			else if (requestName.equals("ns1:doLaunch")) {
				handler.handleDoLaunch(request, method);
			}
			else {
				DebugLog.logInfo("Unrecognised response " + requestName);
			}
		}
	}

	/* (non-Javadoc)
	 * @see VaipConnection#onReadError()
	 */
	protected void onReadError() {
		// ignored
	}

	public String toString() {
		return "TCC Connection";
	}

	/**
	 * Blocks in the inherited read loop on the calling thread.
	 */
	public void run() {
		this.readLoop();
	}
}
