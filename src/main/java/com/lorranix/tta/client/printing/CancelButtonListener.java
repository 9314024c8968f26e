/*
 * Reacts to the cancel button by passing a cancel request for the print thread to abortPde and
 * waking whatever waits on the applet, after logging both state names.
 */
package com.lorranix.tta.client.printing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Listen for cancel button events.
*/
  class CancelButtonListener implements ActionListener {
    private PrintApplet parent;
    private PrintApplet applet;
    public CancelButtonListener (PrintApplet p, PrintApplet printApplet) {
      parent = p;
      parent = p;
      applet = printApplet;
    }
    
    public synchronized void actionPerformed(ActionEvent e) {
      DebugLog.log(DebugLog.LEVEL_WARN,  "CANCEL pressed state " + PrintApplet.STATE_NAMES[applet.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[applet.getPdeState()]);
		// From the second paused state the engine state is first set to pause-requested; abortPde
		// and the wakeup run in every case.
		if(applet.getState() == PrintApplet.STATE_PAUSED2)
	          applet.setPdeState(PrintJobHost.STATE_PAUSE_REQUESTED);
	      applet.abortPde(PrintJobHost.STATE_CANCEL_REQUESTED, applet.printThread);
	      applet.notifyWaiters();
    }	
  }
