/*
 * Defines numeric placements for launched items and decides which one to use. parsePlacement and
 * placementName convert between stored names and the constants through one name table.
 * getPlacement picks a rule by item type: Windows applications, emulated (emulator or character)
 * applications, other applications and HTML documents each have a helper, and any other object
 * gets PLACEMENT_NONE. For applications, the localh flag swaps most preferences: a main-browser
 * preference becomes an AWT window, and most others become the main browser.
 */
package com.lorranix.tta.client.webtop;

public class ApplicationPlacement {

    /**
     * Index i holds the name for the constant whose value is i, so this order must match the
     * PLACEMENT_ values below. Index 0 belongs to PLACEMENT_NONE.
     */
    private static final String[] PLACEMENT_NAMES = {
        "",
        "AWTWindow",
        "MainBrowser",
        "MultipleWindows",
        "LocalX",
        "NewBrowser",
        "Kiosk"
    };

    /**
     * The table has seven entries, so name lookups cover ids 1 to 6.
     */
    private static final int PLACEMENT_COUNT = PLACEMENT_NAMES.length;

    public static final int PLACEMENT_NONE                      = 0;
    public static final int PLACEMENT_AWT_WINDOW                = 1;
    public static final int PLACEMENT_MAIN_BROWSER              = 2;
    public static final int PLACEMENT_MULTIPLE_WINDOWS          = 3;
    public static final int PLACEMENT_LOCAL_X                   = 4;
    public static final int PLACEMENT_NEW_BROWSER               = 5;
    public static final int PLACEMENT_KIOSK                     = 6;

    /**
     * Maps a placement name (case-insensitive) to its PLACEMENT_ value.
     * Unknown names give {@link #PLACEMENT_MAIN_BROWSER}.
     */
    protected static int parsePlacement(String name) {
        // This default is kept when no name matches, including a null name, because
        // equalsIgnoreCase(null) returns false.
        int    result    = PLACEMENT_MAIN_BROWSER;
        String testName;

        // The loop starts at 1, so the PLACEMENT_NONE entry is never matched or returned. Example:
        // Kiosk and KIOSK both stop at index 6.
        for(int index=1 ; index < PLACEMENT_COUNT ; index++) {
            testName = PLACEMENT_NAMES[index];
            if(testName.equalsIgnoreCase(name)) {
                result = index;
                break;
            }
        }

        return result;
    }

    public static String placementName(int placementId) {
        // Ids outside 1 to 6 fall back to the PLACEMENT_NONE entry. Example: 0 and 7 both read
        // index 0, while 3 reads MultipleWindows.
        int revisedId = (placementId < 1 || placementId >= PLACEMENT_COUNT) ?
            PLACEMENT_NONE :
            placementId;

        return PLACEMENT_NAMES[revisedId];
    }

    /**
     * Returns the placement to use for an item.
     * <p>
     * @param item the item to look at; only applications and HTML
     * documents get a placement.
     * @param localh whether a local launch was requested
     * @return a PLACEMENT_n value, or PLACEMENT_NONE for other objects.
     */
    public static int getPlacement(WebtopObject2 item, boolean localh)
    {
        // Stays PLACEMENT_NONE for objects that are neither applications nor HTML documents, such
        // as groups.
        int    result    = PLACEMENT_NONE;

        if (item.isApplication()) {

            Application itemApp = (Application)item;

            // Windows applications are tested first, emulator and character applications share one
            // rule, and any other Application falls to the general rule.
            if (itemApp.isWindowsApplication()) {
                result = getWindowsPlacement((WindowsApplication)itemApp, localh);
            }
            else if (itemApp.isEmulatorApplication()) {
                result = getEmulatedPlacement(itemApp, localh);
            }
            else if (itemApp.isCharacterApplication()) {
                result = getEmulatedPlacement(itemApp, localh);
            }
            else {
                result = getApplicationPlacement(itemApp, localh);
            }
        } else if (item.isHtmlDocument()) {

            // WebApplication extends HtmlDocument, so it takes this branch too.
            result = getHtmlPlacement((HtmlDocument)item, localh);
        }

        return(result);
    }

    /**
     * get placement for an html document */
    private static int getHtmlPlacement(HtmlDocument docItem, boolean localh) {

            // Example: an in-place document goes to the main browser, but opens in a new browser
            // when localh is set. An out-of-place document does the reverse.
            if (docItem.isInPlace()) {
                if (localh) {
                    return(PLACEMENT_NEW_BROWSER);
                }
                else {
                    return(PLACEMENT_MAIN_BROWSER);
                }
            }
            else {
                if (localh) {
                    return PLACEMENT_MAIN_BROWSER;
                }
                else {
                    return PLACEMENT_NEW_BROWSER;
                }
            }
    }

    /**
     * Only webtop, independent and kiosk preferences count here; integrated and local X placements
     * fall to the last branch. Example: an independent application gets PLACEMENT_AWT_WINDOW, or
     * PLACEMENT_MAIN_BROWSER when localh is set.
     */
    private static int getApplicationPlacement(Application listedApplication, boolean localh) {

        if (listedApplication.isWebtopPlacement()) {
            if (localh) {
                return(PLACEMENT_AWT_WINDOW);
            }
            else {
                return(PLACEMENT_MAIN_BROWSER);
            }
        } else if (listedApplication.isIndependent()) {
            if (localh) {
                return(PLACEMENT_MAIN_BROWSER);
            }
            else {
                return(PLACEMENT_AWT_WINDOW);
            }
        } else if (listedApplication.isKiosk()) {
            if (localh) {
                return(PLACEMENT_MAIN_BROWSER);
            }
            else {
                return PLACEMENT_KIOSK;
            }
        } else {
            /* no explicit preference */
            if (localh) {
                return(PLACEMENT_MAIN_BROWSER);
            }
            else {
                return(PLACEMENT_NEW_BROWSER);
            }
        }
    }

    /**
     * Returns the same placement as getApplicationPlacement for every input, using a local
     * variable instead of early returns.
     */
    private static int getDefaultPlacement(Application itemApp, boolean localh) {

        int       itemPlacement;

        if (itemApp.isWebtopPlacement()) {
            if (localh) {
                itemPlacement = PLACEMENT_AWT_WINDOW;
            }
            else {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
        } else if (itemApp.isIndependent()) {
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_AWT_WINDOW;
            }
        } else if (itemApp.isKiosk()) {
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_KIOSK;
            }
        } else {
            /* no explicit preference */
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_NEW_BROWSER;
            }
        }

        return(itemPlacement);
    }

    /**
     * Unlike the general rule, an integrated Windows application keeps PLACEMENT_MULTIPLE_WINDOWS.
     * Each branch tests a different placement value, so the branch order does not change the
     * result. Local X falls to the last branch.
     */
    private static int getWindowsPlacement(WindowsApplication ntApp, boolean localh) {

        int    itemPlacement = PLACEMENT_NONE;

        if (ntApp.isIntegrated()) {
            /* integrated placement is kept whether or not local was requested */
            if (localh) {
                itemPlacement = PLACEMENT_MULTIPLE_WINDOWS;
            }
            else {
                itemPlacement = PLACEMENT_MULTIPLE_WINDOWS;
            }
        } else if (ntApp.isIndependent()) {
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_AWT_WINDOW;
            }
        } else if (ntApp.isKiosk()) {
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_KIOSK;
            }
        } else if (ntApp.isWebtopPlacement()) {
            if (localh) {
                itemPlacement = PLACEMENT_AWT_WINDOW;
            }
            else {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
        } else {
            /* no explicit preference */
            if (localh) {
                itemPlacement = PLACEMENT_MAIN_BROWSER;
            }
            else {
                itemPlacement = PLACEMENT_NEW_BROWSER;
            }
        }

        return itemPlacement;
    }

    /**
     * Adds two cases to the general rule. Local X is kept unless localh asks for the main browser,
     * and integrated always stays PLACEMENT_MULTIPLE_WINDOWS.
     */
    private static int getEmulatedPlacement(Application itemApp, boolean localh) {

        int    result;

        if (itemApp.isLocalX()) {
            if (localh) {
                result = PLACEMENT_MAIN_BROWSER;
            }
            else {
                result = PLACEMENT_LOCAL_X;
            }
        } else if (itemApp.isIntegrated()) {
            /* integrated placement is kept whether or not local was requested */
            result = PLACEMENT_MULTIPLE_WINDOWS;
        } else if (itemApp.isWebtopPlacement()) {
            if (localh) {
                result = PLACEMENT_AWT_WINDOW;
            }
            else {
                result = PLACEMENT_MAIN_BROWSER;
            }
        } else if (itemApp.isIndependent()) {
            if (localh) {
                result = PLACEMENT_MAIN_BROWSER;
            }
            else {
                result = PLACEMENT_AWT_WINDOW;
            }
        } else if (itemApp.isKiosk()) {
            if (localh) {
                result = PLACEMENT_MAIN_BROWSER;
            }
            else {
                result = PLACEMENT_KIOSK;
            }
        } else {
            /* no explicit preference */
            if (localh) {
                result = PLACEMENT_MAIN_BROWSER;
            }
            else {
                result = PLACEMENT_NEW_BROWSER;
            }
        }

        return(result);
    }
}
