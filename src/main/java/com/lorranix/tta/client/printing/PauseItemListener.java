package com.lorranix.tta.client.printing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listen for pause button events.
 */
  class PauseItemListener implements ItemListener {
    private PrintApplet parent;
      private PrintApplet dialog;
    public PauseItemListener (PrintApplet p, PrintApplet d) {
      parent = p;
      parent = p;
      dialog = d;
    }
    
    /**
     * Selecting the button requests a pause. Deselecting it requests a restart, unless the engine
     * is in its error state.
     */
    public synchronized void itemStateChanged(ItemEvent e) {
      if(dialog.pauseButton.isSelected()) {
	  DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE PRESSED IN. state " + PrintApplet.STATE_NAMES[dialog.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[dialog.getPdeState()]);
		dialog.abortPde(PrintJobHost.STATE_PAUSE_REQUESTED, dialog.printThread); // this should control the thread
      }
      else{
	  DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE PRESSED OUT. state " + PrintApplet.STATE_NAMES[dialog.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[dialog.getPdeState()]);
	  // Nothing in this listener enables the pause button again.
	  if(dialog.getState() == 3 && dialog.getPdeState() == PrintJobHost.STATE_PAUSED) {
	      DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE - setting to  PDE_RESTART");
	      dialog.pauseButton.setEnabled(false);
	  }
          // In the error state the pde state is left as it is, not set to restart.
          if(dialog.getPdeState() == PrintJobHost.STATE_ERROR) {
              DebugLog.log(DebugLog.LEVEL_WARN,  "PDE errored-attempting relaunch");
          } else { 
              dialog.setPdeState(PrintJobHost.STATE_RESTART);
          }
      }
      dialog.notifyWaiters(); // need to wake up some one if they are waiting
    }
  }
