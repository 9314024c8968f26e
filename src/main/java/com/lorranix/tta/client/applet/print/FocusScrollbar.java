/*
 * Scrollbar that, on gaining keyboard focus, asks the ScrollGrid it belongs to for focus instead,
 * so key input stays with the grid.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Scrollbar;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusScrollbar extends Scrollbar implements FocusListener {

    public FocusScrollbar(ScrollGrid owner, int orientation) {
        super(orientation);
        this.owner = owner;
        addFocusListener(this);
    }

    public void focusGained(FocusEvent event) {
        owner.requestFocus();
    }

    public void focusLost(FocusEvent event) {
    }

    // Private.

    private ScrollGrid owner;

}
