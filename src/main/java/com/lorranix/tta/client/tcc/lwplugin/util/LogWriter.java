package com.lorranix.tta.client.tcc.lwplugin.util;

/**
 * Writes a localized message to the client log.
 */
public final class LogWriter {

    private LogWriter() {
    }

    /**
     * Logs the text that the source holds for the key, formatted with the
     * arguments; the key itself when the source has no text for it.
     */
    public static void log(LogSource source, String key, Object[] args) {
        String text = (source == null) ? null : source.getMessage(key, args);
        if (text == null || text.length() == 0) {
            text = key;
        }
        ClientLog.log(ClientLog.WARNING_LEVEL, text);
    }
}
