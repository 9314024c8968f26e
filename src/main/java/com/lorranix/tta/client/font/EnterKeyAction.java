/*
 * On an action event, pastes the owner canvas's clipboard text into it, ending any selection
 * first, then returns keyboard focus to the canvas.
 */
package com.lorranix.tta.client.font;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnterKeyAction implements ActionListener {

    private TerminalCanvas owner;

    public void actionPerformed(ActionEvent ae) {
	String s = owner.clipboard.getText();
	owner.pressed = false;
	owner.endSelection();
	if (s != null) {
	    owner.pasteText(s);
	}
	owner.requestFocus();
    }

    EnterKeyAction(TerminalCanvas o) {
	super();
	this.owner = o;
    }
}
