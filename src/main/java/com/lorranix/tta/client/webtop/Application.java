/*
 * Models a launchable application built from a property table. load reads the applet size,
 * full-screen, placement, scaling, session-state and suspend settings into fields. It then sets
 * the display name to the message for a key built from the suspend mode and the placement. These
 * fields are filled during construction, because the base constructor calls load and the call
 * dispatches here. The is- and get- methods only read those fields or the table, and
 * ApplicationPlacement and ApplicationSizer use them to decide where a launch window goes and how
 * big it is.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.util.Hashtable;

public class Application extends WebtopObject2 {

    private static final String DISPLAY_ENGINE_PAGE_KEY     = "scottadisplayenginepage";
    private static final String APPLET_WIDTH_KEY            = "scottaappletwidth";
    private static final String APPLET_HEIGHT_KEY           = "scottaappletheight";
    private static final String FULLSCREEN_KEY              = "scottafullscreen";
    private static final String FILE_PATH_KEY               = "scottafilepath";
    private static final String SESSION_STATE_KEY           = "scottasessionstate";
    private static final String SUSPEND_KEY                 = "scottasuspend";
    private static final String APPLICATION_PLACEMENT_KEY   = "scottaapplicationplacement";
    private static final String SCALABLE_KEY                = "scottascalable";

    private static final String RUNNING_VALUE                 = "running";
    private static final String SUSPENDED_VALUE               = "suspended";

    private static final String FOREVER_VALUE               = "forever";
    private static final String NEVER_VALUE                 = "never";
    private static final String SESSION_VALUE               = "session";

    public static final int SUSPEND_FOREVER = 0;
    public static final int SUSPEND_NEVER   = 1;
    public static final int SUSPEND_SESSION = 2;

    /**
     * The base constructor calls load(props), so every field below is already set when this
     * returns. Giving those fields initializers would reset them, since initializers run after
     * super(...) returns.
     */
    protected Application(Hashtable props) {
        super(props);
    }

    /**
     * Runs from the constructor and from copyFrom. super.load copies the table into properties and
     * seeds displayName with the cn value. That name is cleared at once because the display name
     * here is a message, not the common name.
     */
    public void load(Hashtable props) {
        super.load(props);
        displayName.setLength(0);

        // 0 is passed as the fallback value to each parse. fullScreen is true only when the parsed
        // value is non-zero.
        appletWidth = AwtHelper.parseIntParam(APPLET_WIDTH_KEY, (String)properties.get(APPLET_WIDTH_KEY), 0);
        appletHeight = AwtHelper.parseIntParam(APPLET_HEIGHT_KEY, (String)properties.get(APPLET_HEIGHT_KEY), 0);
        fullScreen = (AwtHelper.parseIntParam(FULLSCREEN_KEY,
                                              (String)properties.get(FULLSCREEN_KEY),
                                              0) != 0);

        String placementName = (String) properties.get(APPLICATION_PLACEMENT_KEY);

        // Where kiosk placement is not supported, fall back to
        // AWT window placement and force full screen.
        boolean kioskSupported = true;
        // Windows and Macintosh always keep kiosk support. On every other OS family, support
        // depends on whether AWT can create undecorated windows.
        switch(PlatformInfo.getOsFamilyId()) {
            case PlatformInfo.OS_WINDOWS:
            case PlatformInfo.OS_MACINTOSH:
                break;

            default:
                kioskSupported = AwtHelper.hasUndecoratedSupport();
                break;
        }

        if (!kioskSupported &&
            "kiosk".equals(placementName)) {

            // Example: on an OS without undecorated support, kiosk becomes PLACEMENT_AWT_WINDOW
            // and fullScreen is forced true, overriding the parsed flag.
            placement = ApplicationPlacement.parsePlacement("awtwindow");
            fullScreen = true;
        }
        else {
            // parsePlacement maps null or unknown names to PLACEMENT_MAIN_BROWSER, so placement
            // always ends up as one of the constants 1 to 6.
            placement = ApplicationPlacement.parsePlacement(placementName);
        }

        // only AWT window and kiosk placements can be scalable
        if (placement == ApplicationPlacement.PLACEMENT_AWT_WINDOW |
            placement == ApplicationPlacement.PLACEMENT_KIOSK) {

            scalable = (AwtHelper.parseIntParam(SCALABLE_KEY,
                                                (String)properties.get(SCALABLE_KEY), 0) != 0);
        }
        else {
            scalable = false;
        }

        String sessionKey = (String)properties.get(SESSION_STATE_KEY);
        // True only for running or suspended, in any letter case. An absent key or any other value
        // gives false.
        sessionActive = (sessionKey != null &&
                         (sessionKey.equalsIgnoreCase(RUNNING_VALUE) ||
                          sessionKey.equalsIgnoreCase(SUSPENDED_VALUE)));

        // default to SUSPEND_SESSION in case this key is absent
        // or contains an unrecognized string
        String suspendKey = (String)properties.get(SUSPEND_KEY);
        // equalsIgnoreCase(null) is false, so a missing key reaches the last branch. Example:
        // Forever gives SUSPEND_FOREVER.
        if(FOREVER_VALUE.equalsIgnoreCase(suspendKey)) {
            suspendMode = SUSPEND_FOREVER;
        }
        else if(NEVER_VALUE.equalsIgnoreCase(suspendKey)) {
            suspendMode = SUSPEND_NEVER;
        }
        else if(SESSION_VALUE.equalsIgnoreCase(suspendKey)) {
            suspendMode = SUSPEND_SESSION;
        }
        else {
            suspendMode = SUSPEND_SESSION;
        }

        // the display name is the message for the placement name
        String placementString = buildPlacementName();
        displayName.append(Messages.getMessage(placementString));
    }

    /**
     * CharacterApplication, WindowsApplication and EmulatorApplication each extend Application
     * directly, so at most one of these three tests is true for any object.
     */
    public boolean isCharacterApplication() {
        return (this instanceof CharacterApplication);
    }

    public boolean isWindowsApplication() {
        return (this instanceof WindowsApplication);
    }

    public boolean isEmulatorApplication() {
        return (this instanceof EmulatorApplication);
    }


    // placement
    public boolean isWebtopPlacement() {
        // Main browser is also what parsePlacement returns for a missing or unknown name, so this
        // is the default answer.
        return (placement == ApplicationPlacement.PLACEMENT_MAIN_BROWSER);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isScalable() {
        return scalable;
    }

    public boolean isIndependent() {
        return (placement == ApplicationPlacement.PLACEMENT_AWT_WINDOW);
    }

    public boolean isKiosk() {
        return (placement == ApplicationPlacement.PLACEMENT_KIOSK);
    }

    public boolean isIntegrated() {
        return (placement == ApplicationPlacement.PLACEMENT_MULTIPLE_WINDOWS);
    }

    public boolean isLocalX() {
        return (placement == ApplicationPlacement.PLACEMENT_LOCAL_X);
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Read straight from the property table on each call, giving null when the key is absent.
     */
    public final String getDisplayEnginePage() {
        return (String)properties.get(DISPLAY_ENGINE_PAGE_KEY);
    }

    public final String getFilePath() {
        return (String)properties.get(FILE_PATH_KEY);
    }

    public final int getAppletHeight() {
        return appletHeight;
    }

    public final int getAppletWidth() {
        return appletWidth;
    }

    /**
     * Builds a message key from a prefix chosen by suspendMode and a suffix chosen by placement.
     * Scalable is appended only for the AWT-window and kiosk placements. Example: SUSPEND_SESSION
     * with a scalable AWT window gives I0_AppSessionIndependentScalable. Local X and any unmatched
     * placement discard the prefix and use a fixed key.
     */
    protected String buildPlacementName() {
        StringBuffer nameBuffer = new StringBuffer();

        switch(suspendMode) {
        case SUSPEND_FOREVER:
            nameBuffer.append("I0_AppForever");
            break;
        case SUSPEND_NEVER:
            nameBuffer.append("I0_AppNever");
            break;
        case SUSPEND_SESSION:
            nameBuffer.append("I0_AppSession");
            break;
        default:
            break;
        }

        switch(placement) {
        case ApplicationPlacement.PLACEMENT_AWT_WINDOW:
            nameBuffer.append("Independent");
            if(isScalable()) {
                nameBuffer.append("Scalable");
            }
            break;

        case ApplicationPlacement.PLACEMENT_KIOSK:
            nameBuffer.append("Kiosk");
            if(isScalable()) {
                nameBuffer.append("Scalable");
            }
            break;

        case ApplicationPlacement.PLACEMENT_NEW_BROWSER:
            nameBuffer.append("Browser");
            break;

        case ApplicationPlacement.PLACEMENT_MAIN_BROWSER:
            nameBuffer.append("Webtop");
            break;

        case ApplicationPlacement.PLACEMENT_MULTIPLE_WINDOWS:
            nameBuffer.append("Integrated");
            break;

        case ApplicationPlacement.PLACEMENT_LOCAL_X:
            // The prefix is cleared because the local X key does not depend on suspendMode.
            nameBuffer.setLength(0);
            nameBuffer.append("I0_AppNeverLocalX");
            break;

        default:
            nameBuffer.setLength(0);
            nameBuffer.append("I0_AppDefaultName");
            break;

        }

        return nameBuffer.toString();
    }

    /**
     * Holds one of the ApplicationPlacement PLACEMENT_ constants, set by load.
     */
    protected int placement;
    /**
     * Holds one of the SUSPEND_ constants, and buildPlacementName picks the key prefix from it.
     */
    protected int suspendMode;
    protected int appletWidth;
    protected int appletHeight;
    protected boolean fullScreen;
    /**
     * Can only be true for AWT-window and kiosk placements.
     */
    protected boolean scalable;
    protected boolean sessionActive;
}
