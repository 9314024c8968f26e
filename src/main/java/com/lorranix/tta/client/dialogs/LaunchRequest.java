/*
 * Tracks one sent request until it completes or its timer fires, whichever comes first. The
 * constructor registers itself as listener, sends the request, and starts a timer only for a
 * positive timeout. finish can be reached from completion, the timer or a send failure, but it
 * acts only once: it marks the request finished, wakes waiters, cancels the timer and unregisters.
 * status starts at 31 and changes only when onRequestComplete copies it from the request.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.protocol.Request;
import com.lorranix.tta.client.protocol.RequestListener;

public class LaunchRequest implements RequestListener, TimerCallback {
    public static final long NO_TIMEOUT = -1;

    private Request requestHandle;
    private int status;
    private boolean finished;
    private TimerThread timer;
    private String name;

    public LaunchRequest(Transport connection, Request sendRequest, String requestName, long timeoutMillis) {
        requestHandle = sendRequest;

        // initial status until the request completes
        status = 31;
        finished = false;
        timer = null;

        try {
            requestHandle.addListener(this);

            connection.sendCommand(requestHandle);
            if (timeoutMillis > 0) {
                timer = new TimerThread(this, timeoutMillis, false);
            }

        } catch(Exception e) {
            // A send failure finishes the request at once, leaving status at 31.
            finish();
        }

        if (requestName != null) {
            name = new String(requestName);
        } else {
            name = new String("<unnamed>");
        }
    }


    /**
     * Waits once without a loop, so an interrupt before completion returns false.
     */
    public final synchronized boolean awaitFinished() {
        if (!finished) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }

        return finished;
    }


    public final int getStatus() {
        return status;
    }

    public final Request getRequestHandle() {
        return requestHandle;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    private synchronized void finish() {
        if (!finished) {
            finished = true;
            notifyAll();
            if (timer != null) {
                timer = timer.cancel();
            }
            requestHandle.removeListener(this);
        }
   }

    public void onRequestComplete(Request request) {
        status = request.getStatus();

        finish();
    }

    public void onTimerFired(TimerThread timer) {
        finish();
    }
}
