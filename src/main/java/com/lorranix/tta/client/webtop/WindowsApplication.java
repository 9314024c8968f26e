/*
 * Adds Windows-specific settings to Application: a try-local flag, server and argument values, and
 * a separate set of display-name message keys used when try-local is on. Placement rules for this
 * type are in ApplicationPlacement.getWindowsPlacement.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.platform.AwtHelper;

import java.util.Hashtable;

public class WindowsApplication extends Application {
    private static final String ARGUMENTS_KEY       = "scottaarguments";
    private static final String TRY_LOCAL_KEY       = "scottatrylocalwindowsapplication";
    private static final String WINDOWS_SERVER_KEY  = "scottawindowsapplicationserver";

    protected WindowsApplication(Hashtable props) {
        super(props);
    }

    public void load(Hashtable props) {
        // tryLocal is set before super.load because Application.load calls buildPlacementName,
        // which this class overrides to read tryLocal. It is read from props because properties
        // has not yet been filled from props at this point.
        tryLocal = (AwtHelper.parseIntParam(TRY_LOCAL_KEY,
                                            (String)props.get(TRY_LOCAL_KEY),
                                            0) != 0);
        super.load(props);
    }

    public boolean isWindowsApplication() {
        return true;
    }

    public final String getLocalHost() {
        return null;
    }

    public final String getLocalPath() {
        return null;
    }

    public final boolean isTryLocal() {
        return tryLocal;
    }

    public final String getWindowsServer() {
        return (String)properties.get(WINDOWS_SERVER_KEY);
    }

    public final String getArguments() {
        return (String)properties.get(ARGUMENTS_KEY);
    }


    /**
     * When try-local is on, the key depends only on placement and scaling and ignores suspendMode;
     * otherwise Application's key is used. Example: try-local with a scalable kiosk gives
     * I0_LocalKioskScalable, while integrated placement falls to the default local key.
     */
    protected String buildPlacementName() {
        String placementName = "I0_LocalOnly";

        if(isTryLocal()) {
            switch(placement) {
            case ApplicationPlacement.PLACEMENT_AWT_WINDOW:
                if(isScalable()) {
                    placementName = "I0_LocalIndependentScalable";
                }
                else {
                    placementName = "I0_LocalIndependent";
                }
                break;

            case ApplicationPlacement.PLACEMENT_KIOSK:
                if(isScalable()) {
                    placementName = "I0_LocalKioskScalable";
                }
                else {
                    placementName = "I0_LocalKiosk";
                }
                break;

            case ApplicationPlacement.PLACEMENT_NEW_BROWSER:
                placementName = "I0_LocalBrowser";
                break;

            case ApplicationPlacement.PLACEMENT_MAIN_BROWSER:
                placementName = "I0_LocalWebtop";
                break;

            case ApplicationPlacement.PLACEMENT_LOCAL_X:
                placementName = "I0_LocalLocalX";
                break;

            default:
                placementName = "I0_LocalOnly";
                break;
            }
        }
        else {
            placementName = super.buildPlacementName();
        }

        return placementName;
    }

    protected boolean tryLocal;

}
