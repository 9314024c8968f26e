package com.lorranix.tta.client.bootstrap;

/**
 * A SessionListener that is also told a session's new width and height.
 */
public interface SessionSizeListener extends SessionListener {
	void onSizeChanged(Transport session, int width, int height);
}
