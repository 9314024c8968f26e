package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.soap.VaipConnection;
import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>A transport specific extension to the core SOAP layer 
 * offering SOAP RPC handling over a local network connection. </p>
 *
 * <p>Connects the helper to the TCC on the local host and forwards
 * inbound messages to a {@link TccMessageHandler}.</p>
 */
public final class TccConnection extends VaipConnection implements Runnable {

	/** Where to forward inbound messages */
	private TccMessageHandler handler;
	
	
	/**
	 * Construct a transport-specific extension to a SOAP handler. 
	 */
	public TccConnection(TccMessageHandler client, int port)
		throws IOException {
		super();
		try {
			// getByName(null) gives the loopback address, so only a TCC on this host is reached.
			// An IOException from the connect goes to the caller.
			Socket socket = new Socket(InetAddress.getByName(null), port);
			attachSocket(socket);
			// The handler is set only once the socket is attached. If the host lookup fails it
			// stays null, and inbound messages are dropped.
			handler = client;
		}
		catch (UnknownHostException e) {
		    // no local host address: the connection stays without a handler
		}
	}
	
	
	/*
	 * Inbound requests of this kind are ignored.
	 */
	@Override
	protected void handleResponse(HttpResponse originator, SoapFault fault) {
	}
	
	
	/*
	 * Simply call the handler for the inbound response. 
	 */
	@Override
	protected void handleResponse(HttpResponse originator, SoapResponse newResponse) {
		
		if (handler == null) {
			ClientLog.debug("No handle for SOAP response " + newResponse.getName());
			return;
		}
		
		// Only helperAgedPassword responses are forwarded; any other response is logged and
		// dropped.
		if (newResponse.matchesName("ns1:helperAgedPassword")) {
			ClientLog.debug("Received response for ns1:helperAgedPassword");
			handler.onResponse(originator, newResponse);
		} else {
			ClientLog.warn("Unrecognised response " + newResponse.getName());
		}
	}
	
	
	/**
	 * Delegate request processing,
	 * 
	 * @param originator who sent the message
	 * @param newRequest what they sent	
	 */
	@Override
	protected void handleRequest(SoapPostRequest originator, SoapMethodCall newRequest) {
		String rpcName = newRequest.getName();
	
		ClientLog.debug("Received SOAP RPC request " + rpcName);
		
		// A request with no method name, or one arriving with no handler, is ignored without a
		// warning.
		if ((rpcName != null) && (handler != null)) {
			if (rpcName.equals("ns1:webserver")) {
				// ask that particular url to be opened
				handler.onWebServer(originator, newRequest);
				
			} else if (rpcName.equals("ns1:doLaunch")) {
				// ask for the session to start
				handler.onDoLaunch(originator, newRequest);
				
			} else {
				ClientLog.warn("Unrecognised response " + rpcName);
			}
		}
	}

	
	@Override
	protected void onReadError() {
	}
	
	
	/*
	 * Merely describe who we are.
	 */
	public String toString() {
		return "TCC Connection"; 
	}
	
	
	/**
	 * Mainline for a dedicated thread. 
	 */
	public void run() {
		// Messages are processed on whichever thread calls run.
		readLoop();
	}
	
}
