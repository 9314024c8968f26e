/*
 * Dispatcher tied to one Request: dispatch refuses any other request, and accepts passes only that
 * request while the thread runs.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.client.protocol.Request;

public class BoundDispatcher
extends MessageDispatcher {

	public BoundDispatcher(Request sink) {
		super();

		// Assigned after super(), because the inherited start() sets sink to null.
		this.sink = sink;
	}

	public boolean dispatch(Request request, AsadMessage message) {
		if (sink != request) {
			return false;
		} else {
			return super.dispatch(request, message);
		}
	}

	protected boolean accepts(Request request) {
		
		if (running && request == sink) {
			return true;
		} else {
			return false;
		}
	}

}
