/*
 * Button action that forwards each click to the owning Toolbar, which tells every registered
 * SessionListener to show connection information.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConnectionInfoAction
    implements ActionListener {

    public void actionPerformed(ActionEvent event) {
        toolbar.fireConnectionInfo();
    }
    
    // ConnectionInfoAction.
    
    ConnectionInfoAction(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
    
    // Private.
    
    private final Toolbar toolbar;

}
