/*
 * Reacts to the pause toggle: pressing it in passes a pause request for the print thread to
 * abortPde, while releasing it marks the engine for restart unless it is in the error state.
 * Either way any threads waiting on the applet are woken.
 */
package com.lorranix.tta.client.printing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listen for pause button events.
 */
  class PauseItemListener implements ItemListener {
    private PrintApplet parent;
      private PrintApplet applet;
    public PauseItemListener (PrintApplet p, PrintApplet printApplet) {
      parent = p;
      parent = p;
      applet = printApplet;
    }
    
    public synchronized void itemStateChanged(ItemEvent e) {
      if(applet.pauseButton.isSelected()) {
	  DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE PRESSED IN. state " + PrintApplet.STATE_NAMES[applet.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[applet.getPdeState()]);
		applet.abortPde(PrintJobHost.STATE_PAUSE_REQUESTED, applet.printThread); // this should control the thread
      }
      else{
	  DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE PRESSED OUT. state " + PrintApplet.STATE_NAMES[applet.getState()]+" pde state: "+PrintJobHost.PDE_STATE_NAMES[applet.getPdeState()]);
	  // Resuming from the second paused state while the engine is paused disables the button; the
	  // restart below still applies.
	  if(applet.getState() == PrintApplet.STATE_PAUSED2 && applet.getPdeState() == PrintJobHost.STATE_PAUSED) {
	      DebugLog.log(DebugLog.LEVEL_WARN,  "PAUSE - setting to  PDE_RESTART");
	      applet.pauseButton.setEnabled(false);
	  }
          // In the error state only a log line is written; any other state is replaced with
          // restart.
          if(applet.getPdeState() == PrintJobHost.STATE_ERROR) {
              DebugLog.log(DebugLog.LEVEL_WARN,  "PDE errored-attempting relaunch");
          } else { 
              applet.setPdeState(PrintJobHost.STATE_RESTART);
          }
      }
      applet.notifyWaiters(); // need to wake up some one if they are waiting
    }
  }
