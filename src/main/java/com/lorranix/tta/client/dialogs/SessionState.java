package com.lorranix.tta.client.dialogs;

import java.util.Hashtable;

/**
 * Mutable holder for one session's values; every field starts null or zero, and state starts at
 * FLAG_NONE.
 */
public class SessionState {

    public static final int FLAG_NONE = 0x0000;
    public static final int FLAG_ONE = 0x0001;
    public static final int FLAG_TWO = 0x0002;
    public static final int FLAG_FOUR = 0x0004;
    public static final int FLAG_EIGHT = 0x0008;
    public static final int FLAG_SIXTEEN = 0x0010;
    public static final int FLAG_THIRTYTWO = 0x0020;
    public static final int FLAG_4096 = 0x1000;
    public static final int FLAG_8192 = 0x2000;
    /**
     * AsadLauncher.waitForCompletion cancels only when state equals exactly 0x4000; any other bit
     * set alongside it prevents the cancel.
     */
    public static final int FLAG_16384 = 0x4000;
    public static final int FLAG_32768 = 0x8000;
    /**
     * Lies outside all three masks tested below.
     */
    public static final int FLAG_BIT30 = 0x40000000;

    private static final int MASK_LOW = 0x000F;
    private static final int MASK_MID = 0x00F0;
    private static final int MASK_HIGH = 0xF000;

    private String application = null;
    private String applicationPath = null;
    private String applicationTitle = null;
    private String tier2User = null;
    private String tier2Password = null;
    private int port = 0;
    private String host = null;
    private String sessionPassword = null;
    private String tier3User = null;
    private String loginScript = null;
    private int state = FLAG_NONE;
    private String resumeTimeout = null;

    private Hashtable sessionProperties = new Hashtable();

    private int retryCount = 0;

    /**
     * Checks whether any of the state bits 0x000F is set.
     *
     * @return true if any of these bits is set, false otherwise
     */
    public final boolean hasLowBits() {
        // Covers FLAG_ONE to FLAG_EIGHT. Example: state 0x4001 gives true here and in hasHighBits,
        // false in hasMidBits.
        if ((state & MASK_LOW) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether any of the state bits 0xF000 is set.
     *
     * @return true if any of these bits is set, false otherwise
     */
    public final boolean hasHighBits() {
        // Covers FLAG_4096 to FLAG_32768, so FLAG_16384 makes this true.
        if ((state & MASK_HIGH) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether any of the state bits 0x00F0 is set.
     *
     * @return true if any of these bits is set, false otherwise
     */
    public final boolean hasMidBits() {
        // Covers FLAG_SIXTEEN, FLAG_THIRTYTWO and bits 0x40 and 0x80.
        if ((state & MASK_MID) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Retrieves the value of the 'application' property of this session.
     *
     * @return A String containing the application name associated
     * with this session
     */
    public final String getApplication() {
        return application;
    }

    /**
     * Sets the value of the 'application' property of this session.
     *
     * @param application application name of this session
     */
    public final void setApplication(String application) {
        // AsadLauncher sends this, converted through ObjectPath, as scottasessionappname only when
        // it is not null.
        this.application = application;
    }

    /**
     * Retrieves the value of the 'applicationPath' property of this session.
     *
     * @return A String containing the path of the application associated
     * with this session
     */
    public final String getApplicationPath() {
        return applicationPath;
    }

    /**
     * Sets the value of the 'applicationPath' property of this session.
     *
     * @param applicationPath path of this session's application
     */
    public final void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    /**
     * Retrieves the value of the 'applicationTitle' property of this session.
     *
     * @return A String containing the title of the application associated
     * with this session
     */
    public final String getApplicationTitle() {
        return applicationTitle;
    }

    /**
     * Sets the value of the 'applicationTitle' property of this session.
     *
     * @param applicationTitle title of this session's application
     */
    public final void setApplicationTitle(String applicationTitle) {
        this.applicationTitle = applicationTitle;
    }

    /**
     * Retrieves the value of the 'tier2User' property of this session.
     *
     * @return A String containing the tier2 username associated
     * with this session
     */
    public final String getTier2User() {
        return tier2User;
    }

    /**
     * Sets the value of the 'tier2User' property of this session.
     *
     * @param tier2User tier2 username of this session
     */
    public final void setTier2User(String tier2User) {
        this.tier2User = tier2User;
    }

    public final String getTier2Password() {
        return tier2Password;
    }

    public final void setTier2Password(String tier2Password) {
        this.tier2Password = tier2Password;
    }

    /**
     * The ASAD port the session was launched through.
     */
    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    /**
     * Retrieves the value of the 'host' property of this session.
     *
     * @return A String containing the host associated
     * with this session
     */
    public final String getHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * Retrieves the value of the 'sessionPassword' property of this session.
     *
     * @return A String containing the session password associated
     * with this session
     */
    public final String getSessionPassword() {
        return sessionPassword;
    }

    /**
     * Sets the value of the 'sessionPassword' property of this session.
     *
     * @param sessionPassword session password of this session
     */
    public final void setSessionPassword(String sessionPassword) {
        // AsadLauncher sends this as scottapassword only when it is not null; toString leaves it
        // out.
        this.sessionPassword = sessionPassword;
    }

    /**
     * Retrieves the value of the 'tier3User' property of this session.
     *
     * @return A String containing the tier3 username associated with this
     * session
     */
    public final String getTier3User() {
        return tier3User;
    }

    /**
     * Sets the value of the 'tier3User' property of this session.
     *
     * @param value tier3 username of this session
     */
    public final void setTier3User(String value) {
        // Sent as scottasessionusername when not null; tier2User is not sent by AsadLauncher.
        this.tier3User = value;
    }

    /**
     * Retrieves the value of the 'loginScript' property of this session.
     *
     * @return A String containing the login script associated with this
     * session
     */
    public final String getLoginScript() {
        return loginScript;
    }

    /**
     * Sets the value of the 'loginScript' property of this session.
     *
     * @param loginScript login script of this session
     */
    public final void setLoginScript(String loginScript) {
        this.loginScript = loginScript;
    }

    /**
     * Retrieves the value of the 'state' session property of this session.
     *
     * @return A flag indicating the current state of this session
     */
    public final int getState() {
        return this.state;
    }

    /**
     * Sets the value of the 'state' property of this session.
     *
     * @param state state of this session
     */
    public final void setState(int state) {
        // Replaces all bits at once; to change one flag, combine it with getState() first.
        this.state = state;
    }

    /**
     * Retrieves the value of the 'resumeTimeout' property of this session.
     *
     * @return A String containing the time to wait for session resume
     */
    public final String getResumeTimeout() {
        return resumeTimeout;
    }

    /**
     * Sets the value of the 'resumeTimeout' property of this session.
     *
     * @param resumeTimeout session property of this session
     */
    public final void setResumeTimeout(String resumeTimeout) {
        // Kept as text; nothing here parses it.
        this.resumeTimeout = resumeTimeout;
    }

    /**
     * Retrieves the Hashtable holding the session properties
     * of this session.
     *
     * @return A Hashtable containing the session properties
     */
    public final Hashtable getSessionProperties() {
        // Returns the live table, not a copy. AsadLauncher sends every entry, so keys must be
        // Strings and values String, Integer, Boolean or a Vector of Strings; Hashtable rejects
        // null keys and values.
        return sessionProperties;
    }

    /**
     * Retrieves the retry count of this session.
     *
     * @return The retry count
     */
    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Example: "SessionState: [ State: 16384 | Application: null | Host: null | User
     * (tier2/tier3)null / null". Password and login script are left out.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer("SessionState: [ ");

        buffer.append("State: ").append(getState()).append(" | ");
        buffer.append("Application: ").append(getApplication()).append(" | ");
        buffer.append("Host: ").append(getHost()).append(" | ");
        buffer.append("User (tier2/tier3)").append(getTier2User()).append(" / ").append(getTier3User());

        return buffer.toString();
    }

}
