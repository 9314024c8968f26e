/*
 * On an action event, copies the owner canvas's selected text to its clipboard and ends the
 * selection; does nothing when no selection is in progress.
 */
package com.lorranix.tta.client.font;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SendLineAction implements ActionListener {

    private TerminalCanvas owner;

    public void actionPerformed (ActionEvent ae) {

	if(owner.selecting){
	    // Get the selected text
	    String selectedText = owner.getSelectedText();
	    // Write it out
	    owner.clipboard.setText(selectedText);
	    // End selection
	    owner.pressed = false;
	    owner.endSelection();
	}
    }

    SendLineAction(TerminalCanvas o) {
	super();
	this.owner = o;
    }
}
