/*
 * Hosts a TccHelper engine inside an applet. init starts a thread whose run creates the engine and
 * runs it on that thread. stop and destroy shut down and drop the engine under the applet's lock,
 * and destroy also sets a flag so that a thread which has not yet created the engine returns
 * instead. As the engine's listener, onWebserver reads the url and frame parameters and asks the
 * current engine to load that page in that frame.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;

import java.applet.Applet;

public class TccHelperApplet extends Applet
implements HelperListener, Runnable {
	/**
	 * Volatile so that listener callbacks see the latest engine, or null once it has been shut
	 * down.
	 */
	private volatile TccHelper engine;
	private boolean destroyed;

	public void init() {
		Thread t = new Thread(this, this+" thread");
		t.start();
	}

	public void stop() {
		Log.log(Log.DEBUG, "Stopping "+this);
		synchronized (this) {
			if (engine != null) {
				engine.shutdown();
				engine = null;
			}
		}
	}

	public void destroy() {
		Log.log(Log.DEBUG, "Disposing of "+this);
		synchronized (this) {
			destroyed = true;
			if (engine != null) {
				engine.shutdown();
				engine = null;
			}
		}
	}

	public String toString() {
		StringBuffer s = new StringBuffer("TCC Helper");
		if (engine != null) {
			s.append(' ');
			s.append(engine.getHelperId());
		}
		return s.toString();
	}

	public void run() {
		TccHelper h;
		// The check and the assignment share the lock with destroy, so no engine is created after
		// destroy has run.
		synchronized (this) {
			if (destroyed) {
				return;
			}
			h = new TccHelper(this,this, false);
			engine = h;
		}
		// The engine runs outside the lock, so stop and destroy can take the lock and shut it down
		// meanwhile.
		h.run();
	}

	public void onWebserver(SoapPostRequest packet,
		SoapMethodCall appParams) {
		try {
			String url = appParams.getString("url");
			String frame = appParams.getString("frame");
			// A local copy keeps a concurrent stop from nulling the field between the check and
			// the call.
			TccHelper e = engine;
			if (e == null) {
				return;
			}
			e.loadUrl(this, url, frame);
		} catch (NoSuchParameterException e) {
			return;
		}
	}

	public void onDoLaunch(SoapPostRequest packet, SoapMethodCall params) {
	}

	public void handleResponse(HttpResponse packet, SoapResponse response) {} 

}
