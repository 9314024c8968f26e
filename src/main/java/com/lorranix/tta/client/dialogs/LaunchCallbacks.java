/*
 * Declares callbacks that supply launch values and a frame and dispose resources.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Frame;
import java.util.Hashtable;

public interface LaunchCallbacks {
    public Hashtable getValues() throws LaunchException;

    public void dispose();

    public Frame getFrame();
}
