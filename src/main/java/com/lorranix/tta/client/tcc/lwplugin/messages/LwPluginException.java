package com.lorranix.tta.client.tcc.lwplugin.messages;

/**
 * Carries no message; getMessage returns null whichever constructor is used.
 */
public class LwPluginException extends Exception {

	/**
	 * Creates an exception with no message.
	 */
	public LwPluginException() {}

	/**
	 * Creates an exception; the given message is not stored.
	 */
	public LwPluginException(String message) {
	}
}
