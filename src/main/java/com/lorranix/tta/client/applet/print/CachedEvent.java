/*
 * Holds one launch event, made of a helper id, a URL and a frame, until a helper connection with a
 * matching id can take it.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import java.io.IOException;

final class CachedEvent {
    protected CachedEvent(String helper, String url, String frame) {
        this.helperId = helper;
        this.url = url;
        this.frame = frame;
    }

    protected String getHelperId() { return helperId; }
    protected String getUrl() { return url; }
    protected String getFrame() { return frame; }

    /**
     * Returns true when the connection's helper id equals this event's, even if sending failed
     * with an IOException, so the caller drops the event either way. A different id returns false
     * and keeps the event, and so does a connection with no id yet, whose null id throws the
     * caught NullPointerException.
     */
    protected boolean deliverTo(HelperConnection conn) {
        try {
            if (conn.getHelperId().equals(helperId)) {
                try {
                    conn.sendLaunch(url, frame);
                } catch (IOException ex) {
                    Log.error("Caught the following while trying to send WS event to "+conn, ex);
                }
                return true;
            }
        } catch (NullPointerException ex) {
            // A helper that has not identified itself has no id yet
        }
        return false;
    }

    private final String helperId;
    private final String url;
    private final String frame;
}
