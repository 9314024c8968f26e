/*
 * Forwards each AWT action event to the command that ActionTarget.getCommand returns for the
 * owning target, and runs it.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionDispatcher implements ActionListener {
    private final ActionTarget owner;

    public void actionPerformed(ActionEvent ev) {
        ActionTarget.getCommand(owner).execute();
    }

    ActionDispatcher(ActionTarget target) {
        owner = target;
    }
}
