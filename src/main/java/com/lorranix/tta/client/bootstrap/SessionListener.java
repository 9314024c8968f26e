/*
 * Callbacks receiving a Transport session with reports of connection and session errors, start,
 * end and close, plus prompts whose boolean answer is returned.
 */
package com.lorranix.tta.client.bootstrap;

public interface SessionListener {

	void onConnectionError(Transport session, Exception error);

	void onSessionError(Transport session, Exception error);

	void onSessionStart(Transport session);

	void onSessionEnd(Transport session);

	boolean onPrompt(Transport session, String message, boolean informationOnly);

	void onSessionClose(Transport session);
}
