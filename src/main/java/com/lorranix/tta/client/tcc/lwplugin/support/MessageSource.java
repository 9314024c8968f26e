package com.lorranix.tta.client.tcc.lwplugin.support;

import com.lorranix.tta.client.tcc.lwplugin.util.LogSource;

import java.awt.Image;

/**
 * Supports the retrieval of localized messages: the helper's title, its icon
 * and its messages by key. It is the helper's log source under the names
 * this plug-in uses.
 */
public interface MessageSource extends LogSource {

    /** Returns the locale-specific title. */
    String getMessage();

    /** Returns the message for the key, "" if there is none. */
    String getMessageByKey(String key);

    /** Returns the message for the key formatted with the arguments, "" if there is none. */
    String formatMessage(String key, Object[] args);

    Image getIcon();

    default String getTitle() {
        return getMessage();
    }

    default String getMessage(String key) {
        return getMessageByKey(key);
    }

    default String getMessage(String key, Object[] args) {
        return formatMessage(key, args);
    }
}
