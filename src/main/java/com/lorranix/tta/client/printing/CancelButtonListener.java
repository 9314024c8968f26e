package com.lorranix.tta.client.printing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Listen for cancel button events.
*/
  class CancelButtonListener implements ActionListener {
    private PrintApplet parent;
    private PrintApplet dialog;
    public CancelButtonListener (PrintApplet p, PrintApplet d) {
      parent = p;
      parent = p;
      dialog = d;
    }
    
    /**
     * Synchronized on the listener itself, which serializes only this listener's events.
     */
    public synchronized void actionPerformed(ActionEvent e) {
      DebugLog.log(DebugLog.LEVEL_WARN,  "CANCEL pressed state " + PrintApplet.STATE_NAMES[dialog.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[dialog.getPdeState()]);
		if(dialog.getState() == 3)
	          dialog.setPdeState(PrintJobHost.STATE_PAUSE_REQUESTED);
	      // The cancel request is applied in every state. notifyWaiters then wakes threads waiting
	      // on the pde state.
	      dialog.abortPde(PrintJobHost.STATE_CANCEL_REQUESTED, dialog.printThread);
	      dialog.notifyWaiters();
    }	
  }
