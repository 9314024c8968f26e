/*
 * Button action that forwards each click to the owning Toolbar, which tells every registered
 * SessionListener that quit was requested.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QuitAction
    implements ActionListener {

    public void actionPerformed(ActionEvent event) {
        toolbar.fireQuit();
    }
    
    // QuitAction.
    
    QuitAction(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
    
    // Private.
    
    private final Toolbar toolbar;

}
