package com.lorranix.tta.client.bootstrap;

/**
 * A SessionListener that is also told each change of a session's state, old and new.
 */
public interface SessionSizeListener extends SessionListener {
	void onStateChanged(Transport session, int oldState, int newState);
}
