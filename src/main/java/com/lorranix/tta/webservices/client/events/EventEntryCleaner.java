package com.lorranix.tta.webservices.client.events;

import java.util.List;
import java.util.Map;

/**
 * Drops a helper's whole queue; scheduled by WSVEventController after a logout or restart.
 */
class EventEntryCleaner implements Runnable {

	private final Map<String, List<WSVEvent>> m_Store;
	private final String m_HelperId;

	EventEntryCleaner(Map<String, List<WSVEvent>> store, String helperId) {
		m_Store = store;
		m_HelperId = helperId;
	}

	public void run() {
		m_Store.remove(m_HelperId);
	}
}
