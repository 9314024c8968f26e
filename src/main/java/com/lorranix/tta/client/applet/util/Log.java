package com.lorranix.tta.client.applet.util;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;

/**
 * Static debug log of the TCC, the TCC Helper and the applet windows, written through the
 * helper plug-in's DebugLog. Masks: 1 exceptions, 2 markup, 4 debug, 16 errors and information.
 */
public final class Log {

    public static final int DEBUG = DebugLog.LEVEL_DEBUG;
    public static final int ERROR = DebugLog.LEVEL_INFO;

    private Log() {
    }

    public static boolean isEnabled(int mask) {
        return DebugLog.isLevelEnabled(mask);
    }

    public static int getFlags() {
        return DebugLog.getLevel();
    }

    public static int getTraceFlags() {
        return DebugLog.getLevel();
    }

    public static void log(int mask, String message) {
        DebugLog.logMessage(mask, message);
    }

    public static void log(String message) {
        DebugLog.logMessage(DEBUG, message);
    }

    public static void log(String message, Exception ex) {
        DebugLog.logExceptionWithMessage(message, ex);
    }

    public static void debug(String message) {
        DebugLog.logDebug(message);
    }

    public static void info(String message) {
        DebugLog.logInfo(message);
    }

    public static void error(String message) {
        DebugLog.logMessage(ERROR, message);
    }

    public static void error(String message, Exception ex) {
        DebugLog.logMessage(ERROR, message);
        DebugLog.logException(ex);
    }

    public static void logError(String message, Exception ex) {
        error(message, ex);
    }

    public static void logInfo(String message) {
        info(message);
    }

    public static void logWarning(String message) {
        DebugLog.logMessage(ERROR, message);
    }

    public static void exception(Exception ex) {
        DebugLog.logException(ex);
    }

    public static void logException(Exception ex) {
        DebugLog.logException(ex);
    }

    public static void logException(String message, Exception ex) {
        DebugLog.logExceptionWithMessage(message, ex);
    }

    public static void reportException(String message, Exception ex) {
        DebugLog.logExceptionWithMessage(message, ex);
    }

    /** Writes the message whatever the mask. */
    public static void print(String message) {
        System.out.println(message);
    }

    /** Sends the log to the named file from now on. */
    public static void open(String fileName) {
        DebugLog.redirectOutput(fileName);
    }

    /** Turns the given mask on for the owner's messages. */
    public static void attach(int mask, Object owner) {
        DebugLog.setLevel(DebugLog.getLevel() | mask);
        DebugLog.logMessage(mask, "Logging for " + owner);
    }

    public static void close() {
        DebugLog.restoreOutput();
    }
}
