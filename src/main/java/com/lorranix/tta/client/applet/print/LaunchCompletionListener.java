package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.StatusEvent;
import com.lorranix.tta.client.applet.util.StatusListener;

final class LaunchCompletionListener implements StatusListener {
    private final TccClient session;
    private final String expectedId;

    /**
     * A status value equal to the expected id reconnects the session at once. Any other value,
     * null included, stops it.
     */
    public void onStatusChange(StatusEvent ev, Object value) {
        if ((value != null) && value.equals(expectedId)) {
            TccClient.reconnectNow(session);
        }
        else {
            session.stop();
        }
    }

    LaunchCompletionListener(String id, TccClient app) {
        expectedId = id;
        session = app;
    }
}
