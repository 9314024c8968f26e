/*
 * Keeps a bounded, oldest-first queue of launch events for TCC helpers and replays them when
 * fireFor is given a helper's connection. Events are added directly or taken from a SOAP call's
 * url, frame and helperid parameters. When the queue is full, the eldest event is logged as
 * discarded and dropped to make room.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;

public final class EventCache {
    public EventCache(int count) {
        // A count of zero or less disables caching: entries stays null, so every add and fireFor
        // does nothing.
        entries = (count > 0)? new CachedEvent[count]: null;
    }

    private void add(CachedEvent e) {
        if (entries != null) {
            if (this.count == entries.length) {
                // Throw away the eldest event
                removeAt(0, true);
            }
            entries[count++] = e;
        }
    }

    public void add(String helper, String url, String frame) {
        add(new CachedEvent(helper, url, frame));
    }

    public void addWsEvent(SoapMethodCall ws) {
        String url, frame;
        try {
            url = ws.getString("url");
            // All three parameters are read before the add, so a missing one skips the whole
            // event.
            frame = ws.getString("frame");
            add(ws.getString("helperid"), url, frame);
        } catch (NoSuchParameterException ex) {
            Log.error("Can't insert incomplete WS event into cache");
        }
    }

    public void fireFor(HelperConnection helper) {
        Log.info("Firing cached events for " + helper);
        if (entries != null) {
            for (int i=0; i<count; i++) {
                if (entries[i].deliverTo(helper)) {
                    // Removal shifts later entries down. For example, with A,B,C queued and B
                    // delivered, C moves into slot 1 and count drops to 2, so stepping i back
                    // makes slot 1 be checked again.
                    removeAt(i, false);
                    // The next entry has moved into this slot
                    i--;
                }
            }
        }
    }

    private void removeAt(int index, boolean discarded) {
        CachedEvent entry = entries[index];
        if (discarded) {
            EventLogger.logWarning("Discarding event for "+entry.getHelperId()+" intended to load "+
                    entry.getUrl()+" in frame "+entry.getFrame());
        }
        // Remove the entry
        count--;
        // dist counts the entries after index that move down one slot. Removing the last entry
        // gives dist 0, and nothing is copied.
        int dist = count-index;
        if (dist > 0) {
            System.arraycopy(entries, index+1, entries, index, dist);
        }
    }

    private CachedEvent[] entries;
    private int count;
}
