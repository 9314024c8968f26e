/*
 * Button action that forwards each click to the owning Toolbar, which asks every registered
 * SessionListener to show the event log.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EventLogAction
    implements ActionListener {

    public void actionPerformed(ActionEvent event) {
        toolbar.fireEventLog();
    }

    // EventLogAction.

    EventLogAction(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    // Private.

    private final Toolbar toolbar;

}
