package com.lorranix.tta.client.protocol;

import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;

/**
 * RequestFuture lets a caller block until a Request has completed or the underlying session has stopped.
 * 
 * @see com.lorranix.tta.client.protocol.Request
 * @see com.lorranix.tta.client.protocol.RequestListener
 * @see com.lorranix.tta.client.bootstrap.SessionListener
 */
public class RequestFuture implements RequestListener, SessionListener {

    private Request request;
    private boolean done = false;


    /**
     * Constructs a Future which waits for the result of a request
     * 
     * @param futureRequest
     *            a Request object
     */
    public RequestFuture(Request futureRequest) {
        request = futureRequest;
        request.addListener(this);
    }


    /**
     * Will block until the Request is done
     * 
     * @return true if done, false otherwise
     */
    public boolean await() {
        return awaitTimeout(-1L);
    }


    /**
     * Will block until the Request is done or the specified timeout expires
     * 
     * @param timeoutMs
     *            timeout duration in milliseconds; zero or less waits without a timeout
     * @return true if done, false otherwise
     */
    public boolean awaitTimeout(long timeoutMs) {
        synchronized (this) {
            try {
                if (!done) {
                    if (timeoutMs > 0) {
                        long deadline = System.currentTimeMillis() + timeoutMs;
                        for (long left = timeoutMs; !done && left > 0; left = deadline - System.currentTimeMillis()) {
                            wait(left);
                        }
                    } else {
                        while (!done) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done;
    }


    /**
     * RequestListener notification that the Request has completed.
     */
    public void onRequestComplete(Request comletedRequest) {
        synchronized (this) {
            done = true;
            request.removeListener(this);
            notifyAll();
        }
    }


    /**
     * SessionListener notification of a connection error.
     */
    public void onConnectionError(Transport sender, Exception e) {
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }


    /**
     * SessionListener notification that the underlying session has errored.
     */
    public void onSessionError(Transport sender, Exception e) {
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }


    /**
     * SessionListener notification that the underlying session has started.
     */
    public void onSessionStart(Transport sender) {
    }


    /**
     * SessionListener notification that the underlying session has ended.
     */
    public void onSessionEnd(Transport sender) {
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }


    /**
     * SessionListener prompt; answers with the given default value.
     */
    public boolean onPrompt(Transport sender, String id, boolean defVal) {
        return defVal;
    }


    /**
     * SessionListener notification that the session is closing.
     */
    public void onSessionClose(Transport sender) {
    }
}
