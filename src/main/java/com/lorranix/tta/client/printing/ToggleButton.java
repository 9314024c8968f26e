/*
 * A two-state image button. Each press released inside flips selected, sets the bevel to match,
 * and notifies the ItemListeners added through addItemListener. The mouse handlers mirror
 * PushButton's, except that a selected button keeps the down bevel on exit. setSelected changes
 * the state without notifying anyone.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.messages.Messages;

import java.applet.Applet;
import java.awt.Color;

public class ToggleButton extends ImageButton implements java.awt.ItemSelectable {
    public ToggleButton(Applet applet, String url, boolean sel, boolean enabled,
			int buttonWidth, int buttonHeight, int bevelWidth, Color bgColor,
			String normalImage, String pressedImage, Color lightColor, Color darkColor) {
	super(applet, url, sel, enabled, buttonWidth, buttonHeight, bevelWidth,
	    bgColor, normalImage, pressedImage, lightColor, darkColor);
    }
    protected void fireItemStateChanged() { // post action to message queue
	java.awt.event.ItemEvent ev;
	ev = new java.awt.event.ItemEvent( this, 0, this, 0 );
	java.util.Enumeration elements = listeners.elements();
	while (elements.hasMoreElements()) { // notify all listeners
	    // Every stored listener must be an ItemListener. The event carries this button as its
	    // item, with id 0 and state change 0, so it does not encode the new selection; isSelected
	    // does.
	    java.awt.event.ItemListener it = (java.awt.event.ItemListener)elements.nextElement();
	    if (it != null) { it.itemStateChanged(ev); }
	}
    }


    public boolean isSelected() {
		return selected;
    }
    public void addItemListener(java.awt.event.ItemListener al) {
		if (listeners == null) { listeners = new java.util.Vector(); }
		listeners.addElement(al);
    }
    public Object[] getSelectedObjects() {
		DebugLog.log(4, "ToggleButton getSelectedObjects");
		return null;
    }
    public void removeItemListener(java.awt.event.ItemListener il) {
    }
    public void setSelected(boolean sel) {
		selected = sel;
		// Unselecting shows the alternate bevel, the same state mouseEntered sets, rather than up;
		// mouseExited later returns it to up.
		state = (selected ? STATE_DOWN : STATE_ALTERNATE);
		repaint();
    }
    public void mouseClicked( java.awt.event.MouseEvent ev ) {;}
    public void mouseEntered( java.awt.event.MouseEvent ev ){
    	if (applet != null && applet.getAppletContext() != null) {
	    String status = Messages.getMessage("I0_HintPause");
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
	state = (selected ? STATE_DOWN : STATE_UP);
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
	if (pressed && isInside(ev)) {
	    // Example: an unselected button that is clicked becomes selected and stays down after
	    // exit. A second click unselects it and shows the alternate bevel, which changes to up on
	    // exit.
	    selected = !selected;
	    state = (selected ? STATE_DOWN : STATE_ALTERNATE);
	    fireItemStateChanged(); // post action to message queue
	}
	pressed = false;
	repaint();
    }
}
