package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.support.DebugLog;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;

public class TCCHelper 
	extends
		Applet 
	implements
		SoapEventHandler,
		Runnable
{
	private static final long serialVersionUID = 2370492419447698086L;

	/**
	 * Transient because a live connection cannot be serialized; readObject also resets it.
	 */
	private transient volatile TccHelper connector;

	/**
	 * Set by destroy, guarded by this; run() then builds no connector.
	 */
	private transient boolean destroyed;

	@Override
	public void init() {
		
		// Only run the connector on a separate thread...
		new Thread(this, this + " thread").start();  //NOI18N
	}

	@Override
	public void stop() {
		DebugLog.log(4, "Stopping " + this);  //NOI18N
		// Either stop or destroy may run first. Clearing the field makes the later call do
		// nothing.
		synchronized (this) {
			if (connector != null) {
				connector.disconnect();
				connector = null;
			}
		}
	}

	@Override
	public void destroy() {
		DebugLog.log(4, "Disposing of " + this);  //NOI18N
		synchronized (this) {
			destroyed = true;
			if (connector != null) {
				connector.disconnect();
				connector = null;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("TCC Helper"); //NOI18N
		if (connector != null) {
			buf.append(' ');
			buf.append(connector.getHelperId());
		}
		return(buf.toString());
	}

	public void run() {
		TccHelper helper;
		synchronized (this) {
			if (destroyed) {
				return;
			}
			helper = connector = new TccHelper(this, this, false);
		}
		helper.run();
	}

	
	// SoapEventHandler methods
	
	@Override
	public void handleWebServer(SoapPostRequest message, SoapMethodCall container) {
	    /* show the requested url in the requested frame */
	    try {
            String url = container.getString("url"); //NOI18N
            String frame = container.getString("frame"); //NOI18N
            // Once stop or destroy has run, messages are dropped. A missing url or frame parameter
            // also drops the message.
            TccHelper helper = connector;
            if (helper != null) {
            	helper.loadUrl(this, url, frame);
            }
        } catch (NoSuchParameterException exception) {
            // suppress this error
        }
	}

	@Override
	public void handleDoLaunch(SoapPostRequest request, SoapMethodCall parameters) {
		/* nothing to do here */
	}
	
	@Override
	public void handleHelperResponse(HttpResponse message, SoapResponse event) {
		/* nothing to do here */
	}


	// custom deserialization
	private void readObject(ObjectInputStream in) 
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// the connector will be recreated on startup
		connector = null;
	}
}
