package com.lorranix.tta.client.tcc.lwplugin.support;

import com.lorranix.tta.client.tcc.lwplugin.util.ClientLog;

/**
 * The plug-in's debug log. It writes to the client log (ClientLog); the
 * levels taken by log and isLevelEnabled are the debug-log masks
 * (1 exceptions, 4 debug, 8 threads, 16 information).
 */
public final class DebugLog {

    private DebugLog() {
    }

    private static int levelFor(int mask) {
        switch (mask) {
            case 4:
                return ClientLog.DEBUG_LEVEL;
            case 8:
                return ClientLog.THREAD_LEVEL;
            default:
                return ClientLog.WARNING_LEVEL;
        }
    }

    public static boolean isLevelEnabled(int mask) {
        return ClientLog.isLoggable(levelFor(mask));
    }

    public static void log(int mask, String message) {
        ClientLog.log(levelFor(mask), message);
    }

    public static void trace(String message) {
        ClientLog.log(ClientLog.TRACE_LEVEL, message);
    }

    public static void debug(String message) {
        ClientLog.debug(message);
    }

    public static void warn(String message) {
        ClientLog.warn(message);
    }

    public static void error(String message) {
        ClientLog.log(ClientLog.ERROR_LEVEL, message);
    }

    public static void error(String message, Exception cause) {
        ClientLog.warn(message, cause);
    }

    public static void errorWithCause(String message, Exception cause) {
        ClientLog.warn(message, cause);
    }

    public static void exception(Exception ex) {
        ClientLog.warn(ex);
    }

    public static void logException(Exception ex) {
        ClientLog.warn(ex);
    }
}
