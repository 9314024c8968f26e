/*
 * A push button that notifies its ActionListeners when a press is released inside it. Its mouse
 * handlers move state between up, alternate and down, then call repaint. While the button is
 * inactive, the status hint shown on entry is the only thing that still happens.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.messages.Messages;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

public class PushButton extends ImageButton {

    public PushButton(Applet applet, String url, boolean sel, boolean enabled,
			int buttonWidth, int buttonHeight, int bevelWidth, Color bgColor,
			String normalImage, String pressedImage, Color lightColor, Color darkColor) {
	super (applet, url, false, enabled, buttonWidth, buttonHeight, bevelWidth,
		bgColor, normalImage, pressedImage, lightColor, darkColor);
    }

    public void addActionListener(ActionListener al) {
	if (listeners == null) { listeners = new java.util.Vector(); }
	listeners.addElement(al);
    }
    protected void fireAction() {
	ActionEvent ev = new ActionEvent(this, 0, "PushButton");
	// Listeners are called in the order they were added, on the thread that called mouseReleased.
	Enumeration elements = listeners.elements();
	while (elements.hasMoreElements()) { // notify all listeners
	    ActionListener it = (ActionListener)elements.nextElement();
	    if (it != null) { it.actionPerformed(ev); }
	}
    }
    public void setEnabled(boolean b){
	// Resetting state before the superclass repaints clears any leftover bevel.
	state = STATE_UP; // always start off in normal state
	super.setEnabled(b); // tell the superclass about it
    }

    public void mouseClicked( java.awt.event.MouseEvent ev ) {;}

    public void mouseEntered( java.awt.event.MouseEvent ev ){
	if (applet != null && applet.getAppletContext() != null) {
	    String status = Messages.getMessage("I0_HintCancel");
	    if (status != null)
		applet.showStatus(status);
	}
	if (isActive() == false) { return; } // do nothing!

	hovered = true;
	state = (selected ? STATE_DOWN : STATE_ALTERNATE);
	repaint();
    }
    public void mouseExited( java.awt.event.MouseEvent ev ) {
	if (isActive() == false) { return; } // do nothing!

	hovered = false;
	// Leaving while still pressed keeps the down bevel until release.
	state = (pressed ? STATE_DOWN : STATE_UP);
	repaint();
    }
    public void mousePressed( java.awt.event.MouseEvent ev ) {
	if (isActive() == false) { return; } // do nothing!

	state = STATE_DOWN;
	pressed = true;
	repaint();
    }
    public void mouseReleased( java.awt.event.MouseEvent ev ) {
	if (isActive() == false) { return; } // do nothing!

	// Example: press, drag out and release gives an exit (down, still pressed) and then a release
	// outside, which sets up and fires nothing. A release inside after a press notifies the
	// listeners.
	if (pressed && isInside(ev)) {
	    state = (selected ? STATE_DOWN : STATE_ALTERNATE);
	    fireAction();
	} else if (!isInside(ev)) {
	    state = STATE_UP;
	}
	pressed = false;
	repaint();
    }
}
