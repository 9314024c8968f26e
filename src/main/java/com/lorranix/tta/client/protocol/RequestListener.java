package com.lorranix.tta.client.protocol;

/**
 * Implemented by any object which wishes to be notified when a Request has completed.
 */
public interface RequestListener {

    public void onRequestComplete(Request request);

}
