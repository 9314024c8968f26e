/*
 * Callback that receives the TccClient whose state has changed.
 */
package com.lorranix.tta.client.applet.print;

public interface StateListener {
    void onStateChanged(TccClient client);
}
