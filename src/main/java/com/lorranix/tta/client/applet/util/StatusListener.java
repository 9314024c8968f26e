package com.lorranix.tta.client.applet.util;

/**
 * Told of the answer the user gave to a question.
 */
public interface StatusListener {
    /**
     * value is the label of the chosen option, or null when the question was closed unanswered.
     */
    void onStatusChange(StatusEvent event, Object value);
}
