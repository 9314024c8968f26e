/*
 * Button action listener that hands each action event on to OptionsFrame.cancel, passing the frame
 * it was built with.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveLogListener implements ActionListener {
    private final OptionsFrame controller;

    public void actionPerformed(ActionEvent e) {
        OptionsFrame.cancel(controller);
    } // actionPerformed

    SaveLogListener(OptionsFrame controller) {
        this.controller = controller;
    }
} // SaveLogListener
