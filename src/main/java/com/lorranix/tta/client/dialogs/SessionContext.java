/*
 * Declares what a launcher needs from its host. It holds parameter key strings and message levels
 * one to five. Its methods configure and show messages, start a session, read parameters and the
 * code base, reach the SessionState, and remove the timer and release resources. AsadLauncher uses
 * getSessionData and showMessage at levelTwo.
 */
package com.lorranix.tta.client.dialogs;

public interface SessionContext {
    public static final String appletWidthKey         = "scottaappletwidth";
    public static final String appletHeightKey        = "scottaappletheight";
    public static final String filePathKey            = "scottafilepath";
    public static final String argumentsKey           = "scottaarguments";
    public static final String environmentKey         = "scottaenvironment";
    public static final String transportKey           = "scottatransport";
    public static final String loginScriptKey         = "scottaloginscript";
    /**
     * This, passwordKey and sessionUsernameKey hold the same strings AsadLauncher writes as
     * attribute names in its launch request.
     */
    public static final String sessionAppNameKey      = "scottasessionappname";
    public static final String hostsKey               = "scottahosts";
    public static final String fullScreenKey          = "scottafullscreen";
    public static final String passwordKey            = "scottapassword";
    public static final String sessionUsernameKey     = "scottasessionusername";
    public static final String suspendKey             = "scottasuspend";
    public static final String resumeTimeoutKey       = "scottaresumetimeout";

    /**
     * The levels are plain numbers 1 to 5, not separate bits; for example, levelThree equals
     * levelOne | levelTwo.
     */
    public static final int levelOne      = 0x00000001;
    public static final int levelTwo      = 0x00000002;
    public static final int levelThree    = 0x00000003;
    public static final int levelFour     = 0x00000004;
    public static final int levelFive      = 0x00000005;


    public abstract void configure(String title,
                                   int state, String message,
                                   int timeout, int layout,
                                   int panel, int text);

    public java.awt.Frame getParentFrame();

    public abstract void showMessage(int messageType, String message);

    public abstract void startSession(final BaseDialog loginDialog) throws LaunchException;

    public abstract String getParameter2(String key);
    public java.net.URL getCodeBase();

    /**
     * AsadLauncher calls this on every poll while waiting, to check whether the state signals
     * cancellation.
     */
    public abstract com.lorranix.tta.client.dialogs.SessionState getSessionData();
    public abstract void removeTimer();
    public abstract void releaseResources();
}
