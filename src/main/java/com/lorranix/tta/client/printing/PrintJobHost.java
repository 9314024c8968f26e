package com.lorranix.tta.client.printing;

import java.applet.Applet;

/**
 * An interface to the printing applet: its GUI controls and the host applet.
 *
 */
public interface PrintJobHost {
	/**
	 * AIPP message header types.
	 */
	
        public static final byte MSG_CONFIG = 1;
    	/**
    	 * Message types 1 to 14 double as indices into AIPP_MESSAGE_NAMES, whose slot 0 is a
    	 * placeholder. Adding a type needs a matching name in that array.
    	 */
    	public static final byte MSG_STARTJOB = 2;
    	public static final byte MSG_ENDJOB = 3;
    	public static final byte MSG_DATA = 4;
    	public static final byte MSG_ACK = 5;
    	public static final byte MSG_NAK = 6;
    	public static final byte MSG_RESTART = 7;
    	public static final byte MSG_STOP = 8;
    	public static final byte MSG_BYE = 9;
    	public static final byte MSG_CALIBRATION = 10;
    	public static final byte MSG_CANCEL = 11;
    	public static final byte MSG_STATUS = 12;
    	public static final byte MSG_REQUESTJOB = 13;
    	public static final byte MSG_INIT = 14;
	
        /**
	 * Print Job Engine states.
	 */
	public static final int STATE_INIT = 0;
	/**
	 * States 0 to 11 index PDE_STATE_NAMES, and the button listeners log through that array. A new
	 * state needs a name there, or the lookup throws.
	 */
	public static final int STATE_RUNNING = 1;
	public static final int STATE_PAUSE_REQUESTED = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_STOP_TIMED_OUT = 4;	
	public static final int STATE_CANCEL_REQUESTED = 5;
	public static final int STATE_CANCELLED = 6;		
	public static final int STATE_RESTART = 7;
	public static final int STATE_SENDING_TO_PRINTER = 8;
	public static final int STATE_DONE_JOB = 9;
	public static final int STATE_THREAD_GONE = 10;
	public static final int STATE_ERROR = 11;
	
	/**
	 * Print job engine textual states.
	 */
	public static final String[] PDE_STATE_NAMES = {
		"PDE_INIT",
		"PDE_RUNNING",
		"PDE_PAUSE_REQUESTED",
		"PDE_PAUSED",
		"PDE_STOP_TIMED_OUT",
		"PDE_CANCEL_REQUESTED",
		"PDE_CANCELLED",
		"PDE_RESTART",
		"PDE_SENDING_TO_PRINTER",
		"PDE_DONE_JOB",
		"PDE_THREAD_GONE",
		"PDE_ERROR"
	};
	
	/**
	 * Messages names for AIPP.
	 */
	public static final String[] AIPP_MESSAGE_NAMES = {
		"dummy",          		// 0
		"AIPP_CONFIG",    		// 1
		"AIPP_STARTJOB",  		// 2
		"AIPP_ENDJOB",    		// 3
		"AIPP_DATA",      		// 4		
		"AIPP_ACK",       		// 5
		"AIPP_NAK",				// 6
		"AIPP_RESTART ",		// 7
		"AIPP_STOP",			// 8
		"AIPP_BYE",				// 9
		"AIPP_CALIBRATION",		// 10
		"AIPP_CANCEL",			// 11
		"AIPP_STATUS",			// 12
		"AIPP_REQUESTJOB",		// 13
		"AIPP_INIT",			// 14
	};
	/**
	 * These option values overlap: TEST_MODE, AIPP_OVER_HTTP and OPTION_OFF are all 0, and
	 * NON_CONTINUOUS and OPTION_ON are both 1. Compare only within one group.
	 */
	public static final int TEST_MODE = 0;

	public static final int AIPP_OVER_HTTP = 0;
	public static final int NON_CONTINUOUS = 1;
	public static final int OPTION_OFF = 0;

	public static final int OPTION_ON = 1;
 
	/**
	 * Hook into the GUI controls so that users can pause/resume/cancel
	 * a print job.
	 */
	public abstract void setControls(int id, boolean enabled, boolean selected);
	

	/**
	 * Returns that Java Applet we are running on.
	 *  
	 * @return the host applet.
	 */
 	public abstract Applet getApplet();
		
}
