package com.lorranix.tta.client.bootstrap;

import java.util.Observable;
import java.util.Observer;

/**
 * Class used to forward client library errors/events to
 * the {@link SessionListener} object.
 */
public class ObservableForwarder extends Observable implements SessionSizeListener {

	protected SessionListener listener;

	public ObservableForwarder() {
	}

	/**
	 * Only a SessionListener is kept, replacing any earlier one; other observers are ignored and
	 * the Observable list stays empty.
	 */
	public synchronized void addObserver(Observer o) {
		if (o instanceof SessionListener) {
			listener = (SessionListener)o;
		}
	}


	public void onConnectionError(Transport transport, Exception e) {
		if (listener != null) listener.onConnectionError(transport, e);
	}

	public void onSessionError(Transport transport, Exception e) {
		if (listener != null) listener.onSessionError(transport, e);
	}
		
	public void onSessionStart(Transport transport) {
		if (listener != null) listener.onSessionStart(transport);
	}

	public void onSessionEnd(Transport transport) {
		if (listener != null) listener.onSessionEnd(transport);
	}
		
	public boolean onPrompt(Transport transport, String prompt, boolean isSecure) {
		// With no listener the prompt is declined.
		return listener != null ? listener.onPrompt(transport, prompt, isSecure) : false;
	}
	
	public void onSessionClose(Transport transport) {
		if (listener != null) listener.onSessionClose(transport);
	}
	
	/**
	 * Only a new state of 1 is forwarded, and it is reported as a session start; all other states are
	 * dropped.
	 */
	public void onStateChanged(Transport transport, int oldState, int newState) {
		if (listener != null && newState == 1) listener.onSessionStart(transport);
	}
}
