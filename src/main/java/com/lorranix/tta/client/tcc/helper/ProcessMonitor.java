/*
 * Implements both ProcessHandle and Runnable, so one instance can be controlled as a started
 * process and also handed to a thread; it holds the process's input and error streams, a finished
 * flag, a start time, an exit code and a progress dialog as listener.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;

import java.io.InputStream;
import java.io.OutputStream;

public class ProcessMonitor implements ProcessHandle, Runnable {

    private InputStream  in;
    private OutputStream err;
    private boolean finished = false;
    private int startTime;
    private int exitCode;
    private ProgressDialog listener;

    private final String EMPTY = ""; // NOI18N


    public ProcessMonitor(
        String   resultTitle,
        MessageSource msgSource,
        InputStream cmdInput,
        String   cmdTitle,
        OutputStream cmdOutput,
        String inputPrompt, int bufferSize) {

    }

    protected void finalize() {
    }


    public String toString() {
        return EMPTY;
    }

    private void cleanUp() {
    }

    /**
     * Declared final, so subclasses cannot override how completion is reported.
     */
    public final boolean isFinished() {
        return finished;
    }


    public void stop() {
    }

    public int getExitCode() {
        return exitCode;
    }

    public void run() {
    }
}
