package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Applet that runs a TccHelper core on its own thread and passes URL launch requests to it.
 */
public class TCCHelper
	extends	Applet
	implements Runnable, TccMessageHandler {
	
	/**
	 * Kept fixed so serialized applets stay readable across rebuilds.
	 */
	private static final long serialVersionUID = 2370492419447698086L;
	
	/** The logic for running a helper.
	 */
	private transient volatile TccHelper core;

	/** Set by destroy, under this lock; run() then builds no core. */
	private transient boolean destroyed;

	/**
	 * Initialize the applet.
	 *
	 * This simply starts the helper itself in an internal thread.
	 */
	public void init() {
		// The core is created inside run(), so it stays null until that thread reaches it. Every
		// use of core checks for null.
		Thread helperThread = new Thread(this, this + " thread");
		helperThread.start();
	}

	/**
	 * Stop the applet.
	 */
	public void stop() {
		ClientLog.log(ClientLog.DEBUG_LEVEL, "Stopping " + this);
		// Both stop and destroy clear core, so whichever runs second does nothing.
		if (core != null) {
			core.close();
			core = null;
		}
	}

	
	/**
	 * Release any resources
	 */
	public void destroy() {
		ClientLog.log(ClientLog.DEBUG_LEVEL, "Disposing of " + this);
		synchronized (this) {
			destroyed = true;
			if (core != null) {
				core.close();
				core = null;
			}
		}
	}
	
	public String toString() {
		StringBuffer description = new StringBuffer("TCC Helper");
		if (core != null) {
			description.append(' ');
			description.append(core.getHelperId());
		}
		return description.toString();
	}
	
	/**
	 * Applet mainline
	 */
	public void run() {
		TccHelper helper;
		synchronized (this) {
			if (destroyed) {
				return;
			}
			helper = core = new TccHelper(this, this, false);
		}
		helper.run();
	}

	/**
	 * A request missing url or frame is dropped without a log entry.
	 */
	public void onWebServer(SoapPostRequest source, SoapMethodCall request) {
		try {
			String urlString  = request.getString("url");
			String frameTitle = request.getString("frame");
			TccHelper helper = core;
			if (helper != null) {
				helper.loadUrl(this, urlString, frameTitle);
			}
		} catch (NoSuchParameterException e) {
			// do nothing
		}
	}
	
	
	/**
	 * This handler ignores session launch requests and other responses.
	 */
	public void onDoLaunch(SoapPostRequest source, SoapMethodCall request) {
	}

	public void onResponse(HttpResponse source, SoapResponse response) {
	}

	/** The helper core is transient, so it is left unset after the applet
	 * has been deserialized.
	 */
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		core = null;
	}

}
