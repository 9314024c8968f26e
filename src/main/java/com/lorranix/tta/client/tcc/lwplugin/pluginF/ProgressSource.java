package com.lorranix.tta.client.tcc.lwplugin.pluginF;

/**
 * ProgressDialog.run() polls getProgress(), and the dialog's Cancel button or window close calls
 * cancel().
 */
public interface ProgressSource {
    /**
     * Returns the current location in the source stream
     * @return int Current value of the source stream's progress
     */
    public int getProgress();


    /**
     * Cancels the progress source's operation
     */
    public void cancel();
}
