package com.lorranix.tta.client.applet.print;

/**
 * Callbacks for Toolbar session events: start, stop, error and data.
 */
public interface SessionListener
{
	void handleStart(Toolbar source);
	void handleStop(Toolbar source);
	void handleError(Toolbar source);
	void handleData(Toolbar source);
}
