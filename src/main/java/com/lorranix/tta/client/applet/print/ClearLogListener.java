/*
 * Button action listener that hands each action event on to OptionsFrame.apply, passing the frame
 * it was built with.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearLogListener implements ActionListener {
    private final OptionsFrame controller;

    public void actionPerformed(ActionEvent e) {
        OptionsFrame.apply(controller);
    } // actionPerformed

    ClearLogListener(OptionsFrame controller) {
        this.controller = controller;
    }
} // ClearLogListener
