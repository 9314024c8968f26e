/*
 * Implements ProgressSource, so a ProgressDialog can poll getProgress from its update loop and
 * call cancel when the user cancels or closes the dialog. It is also Runnable. isFinished and
 * getProgress return the finished flag and the progress counter, which start at false and zero.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamRelay implements ProgressSource, Runnable {
    private InputStream input;
    private OutputStream output;
    private boolean finished = false;
    private int bufferSize;
    private int progress;
    private ProgressDialog dialog;

    private final String label = "";

    public StreamRelay(String label, MessageSource resources,
                 InputStream input, String inputName,
                 OutputStream output, String outputName,
                 int bufferSize)
    {
    }

    protected void finalize() {

    }

    public String toString() {
        return "";
    }

    private void pump() {

    }

    public final boolean isFinished() {
        return finished;
    }

    public void cancel() {

    }

    public int getProgress() {
        return progress;
    }

    public void run() {

    }
}
