package com.lorranix.tta.client.tcc.lwplugin.util;

import java.awt.Image;

/**
 * A source of localized texts for the messages a helper logs and shows:
 * its title, its icon and its messages by key.
 */
public interface LogSource {

    String getTitle();

    Image getIcon();

    String getMessage(String key);

    String getMessage(String key, Object[] args);
}
