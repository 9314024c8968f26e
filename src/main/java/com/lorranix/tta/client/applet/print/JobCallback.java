/*
 * Callback for job events, receiving a TccClient.
 */
package com.lorranix.tta.client.applet.print;

public interface JobCallback {
    void onJobEvent(TccClient client);
}
