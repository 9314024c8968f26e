package com.lorranix.tta.client.tcc.helper;

/**
 * A process started by the helper.
 */
public interface ProcessHandle {

    public void stop();

    public int getExitCode();
}
