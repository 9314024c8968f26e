package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.StatusEvent;
import com.lorranix.tta.client.applet.util.StatusListener;

final class LaunchCompletionListener implements StatusListener {
    private final TccClient client;
    private final String yesAnswer;

    /**
     * A status value equal to the yes answer reconnects the client at once. Any other value,
     * null included, stops it.
     */
    public void onStatusChange(StatusEvent ev, Object value) {
        if ((value != null) && value.equals(yesAnswer)) {
            TccClient.reconnectNow(client);
        }
        else {
            client.stop();
        }
    }

    LaunchCompletionListener(String yesAnswer, TccClient client) {
        this.yesAnswer = yesAnswer;
        this.client = client;
    }
}
