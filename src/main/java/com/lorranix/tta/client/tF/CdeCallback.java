/*
 * Shared constants and callbacks for the client device connection: message type codes with their
 * log names, connection states with matching names, and client modes. CdeConnection uses the codes
 * on the wire and the names in its logs. It reports state changes, finished configuration and
 * received data to its listener through the event methods here.
 */
package com.lorranix.tta.client.tF;

import java.applet.Applet;

/**
 * Protocol, lower level callbacks, state and other constants.
 */
public interface CdeCallback {

    // Protocol messages
    static final byte MSG_ACK                = 0x01;
    static final byte MSG_NAK                = 0x02;
    static final byte MSG_CONFIG             = 0x03;
    static final byte MSG_CALIBRATION        = 0x04;
    static final byte MSG_INIT               = 0x05;
    static final byte MSG_BYE                = 0x06;
    static final byte MSG_DATA               = 0x07;
    static final byte MSG_KEEPALIVE          = 0x08;
    static final byte MSG_USER_CONNECTED     = 0x09;
    static final byte MSG_USER_DISCONNECTED  = 0x0A;

    /**
     * Indexed by message code; the placeholder at index 0 puts each name at the same position as
     * its code, e.g. MSG_DATA 7 maps to AIPC_DATA.
     */
    static final String MSG_NAMES[] = {
        "dummy",
        "AIPC_ACK",
        "AIPC_NAK",
        "AIPC_CONFIG",
        "AIPC_CALIBRATION",
        "AIPC_INIT",
        "AIPC_BYE",
        "AIPC_DATA",
        "AIPC_KEEPALIVE",
        "AIPC_USER_CONNECTED",
        "AIPC_USER_DISCONNECTED"
    };

    // Client device states
    static final int  STATE_INIT                  = 0;
    static final int  STATE_RUNNING               = 1;
    static final int  STATE_PAUSE_REQUESTED       = 2;
    static final int  STATE_PAUSED                = 3;
    static final int  STATE_STOP_TIMED_OUT        = 4;
    static final int  STATE_CANCEL_REQUESTED      = 5;
    static final int  STATE_CANCELLED             = 6;
    static final int  STATE_RESTART               = 7;
    static final int  STATE_SENDING_TO_PRINTER    = 8;
    static final int  STATE_DONE_JOB              = 9;
    static final int  STATE_THREAD_GONE           = 10;
    static final int  STATE_ERROR                 = 11;

    /**
     * Indexed by the STATE_ values 0 to 11, so a new state needs its name appended in the same
     * order or the transition log shows the wrong name.
     */
    static final String STATE_NAMES[] = {
      "CDE_INIT",
      "CDE_RUNNING",
      "CDE_PAUSE_REQUESTED",
      "CDE_PAUSED",
      "CDE_STOP_TIMED_OUT",
      "CDE_CANCEL_REQUESTED",
      "CDE_CANCELLED",
      "CDE_RESTART",
      "CDE_SENDING_TO_PRINTER",
      "CDE_DONE_JOB",
      "CDE_THREAD_GONE",
      "CDE_ERROR",
    };

    // Client device modes
    static final int  MODE_DEFAULT                = 0;
    /**
     * Same value as MODE_DEFAULT.
     */
    static final int  MODE_ZERO                   = 0;
    static final int  MODE_ONE                    = 1;


    /**
     * Every call in CdeConnection passes false for both socketClosed and userRequestedLogout.
     */
    void onStateChanged(int newState, boolean socketClosed,
                        boolean userRequestedLogout);

    // Initialization issues
    Applet getApplet();

    // Event handling callbacks
    void onConfigured();
    /**
     * offset is 0 unless the packet carried FLAG_OFFSET, in which case it is the upper 16 bits of
     * the packet's offset field.
     */
    void onData(byte readBuffer[], int offset);

}
