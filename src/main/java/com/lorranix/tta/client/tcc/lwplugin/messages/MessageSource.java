package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.awt.Image;

/**
 * Supports the retrieval of localized messages.
 */
public interface MessageSource {
	/**
	 * Returns the locale-specific title.
	 */
	String getTitle();
	/**
	 * Returns the Image to use for the application's icon.
	 */
	Image getIcon();
	/**
	 * Gets a string from the resources.
	 *
	 * @param key The key to the resource
	 * @return The resource string
	 */
	String getString(String key);
	/**
	 * Gets a formatted string from the resources.
	 *
	 * @param key The key to the resource
	 * @param args An array of arguments to pass
	 * @return The formatted resource string
	 */
	String getString(String key, Object[] args);
}
