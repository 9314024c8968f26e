package com.lorranix.tta.client.applet.print;

/**
 * Callbacks for the Toolbar buttons: Quit, Event Log, Connection Info and Options.
 */
public interface SessionListener
{
	void onExit(Toolbar source);
	void onShowLog(Toolbar source);
	void onShowConnectionInfo(Toolbar source);
	void onShowOptions(Toolbar source);
}
