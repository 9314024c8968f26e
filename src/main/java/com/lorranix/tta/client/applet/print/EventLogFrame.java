/*
 * Shows events in a scrolling grid with Type, Event, Time and Details columns. Closing only hides
 * the window, keeping the frame and its rows for reuse.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.WindowEvent;

public final class EventLogFrame extends BaseFrame {

    public EventLogFrame(String title) {
        super(title, new ScrollGrid(new String[] { "Type", "Event", "Time", "Details" }));
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of interface WindowListener
    //
    public void windowClosing(WindowEvent e) {
        hide();
    }
}
