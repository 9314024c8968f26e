/*
 * Works out the window size for launching an application in a given placement, starting from the
 * application's applet width and height.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.applet3.AppletFrame;
import com.lorranix.tta.client.platform.ScreenBounds2;

import java.awt.Dimension;
import java.awt.Insets;

public class ApplicationSizer {

    /**
     * The placement argument only matters in the full-screen case. A non-full-screen integrated
     * application gets the bounds of the whole virtual screen, and every other case keeps the
     * applet size.
     */
    public static Dimension getWindowSize(Application application, int placement) {
        Dimension dimension = new Dimension(application.getAppletWidth(), application.getAppletHeight());
        if (application.isFullScreen()) {
            dimension = ScreenBounds2.getPrimaryScreens().getWorkingArea().getSize();
           switch (placement) {
                case ApplicationPlacement.PLACEMENT_AWT_WINDOW: {
                    Insets insets = AppletFrame.getFrameInsets();
                    dimension.width -= insets.left + insets.right;
                    dimension.height -= insets.top + insets.bottom;
                    break;
                }
                case ApplicationPlacement.PLACEMENT_MAIN_BROWSER: {
                    // Takes 20 percent off each side of the working area using integer division.
                    // Example: a 1600 by 1000 area gives 1280 by 800, and a new browser gives 1520
                    // by 800.
                    dimension.width -= 20 * dimension.width / 100;
                    dimension.height -= 20 * dimension.height / 100;
                    break;
                }
                case ApplicationPlacement.PLACEMENT_NEW_BROWSER: {
                    dimension.width -= 5 * dimension.width / 100;
                    dimension.height -= 20 * dimension.height / 100;
                    break;
                }
                case ApplicationPlacement.PLACEMENT_KIOSK: {
                    // Kiosk uses the full primary screen bounds, not the working area.
                    dimension = ScreenBounds2.getPrimaryScreens().getBounds().getSize();
                    break;
                }
                default:
                    break;
            }
        } else if (application.isIntegrated()) {
            dimension = ScreenBounds2.getVirtualScreens().getBounds().getSize();
        }
        return dimension;
    }
}
