/*
 * Builds and caches, in static fields, the bounds and working area of the whole virtual desktop,
 * of the primary screen and of each separate screen. It works on runtimes that may or may not
 * offer the GraphicsEnvironment API. On its first call, loadScreenInfo() looks up by reflection
 * either the Windows GetSystemMetrics entry point or the GraphicsEnvironment methods, then fills
 * the caches. It starts from the Toolkit screen size and refines that with whichever sources were
 * found, with ScreenLayout last on Windows outside the plug-in JVM. getPrimaryScreens and
 * getVirtualScreens trigger that load. getScreenFor reads screenRegions without loading, so it
 * sees per-screen data only after one of them has run.
 */
package com.lorranix.tta.client.platform;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class ScreenBounds2 {
    /**
     * Reflected User32.GetSystemMetrics, looked up only outside the plug-in JVM on OS family 2;
     * while it is null the metric queries are skipped.
     */
    protected static Method systemMetricsMethod = null;
    /**
     * Metric indexes passed to GetSystemMetrics for the virtual desktop's left, top, width and
     * height, as the names give them.
     */
    static final int VIRTUAL_X_METRIC = 76;
    static final int VIRTUAL_Y_METRIC = 77;
    static final int VIRTUAL_WIDTH_METRIC = 78;
    static final int VIRTUAL_HEIGHT_METRIC = 79;
    /**
     * Whole-desktop rectangle; each place that sets it gives its bounds and its working area the
     * same rectangle.
     */
    protected static ScreenBounds virtualScreens = new ScreenBounds();
    /**
     * Primary-screen info. Its bounds and working area can differ, because the maximum window
     * bounds replace only the working area. ScreenLayout can also replace the whole object.
     */
    protected static ScreenBounds primaryScreens = new ScreenBounds();
    protected static Method getBoundsMethod = null;
    protected static Method getLocalEnvironmentMethod = null;
    protected static Method getScreenDevicesMethod = null;
    protected static Method getDefaultDeviceMethod = null;
    protected static Method getConfigurationsMethod = null;
    protected static Method getDefaultConfigMethod = null;
    protected static Method getMaxWindowBoundsMethod = null;
    /**
     * Per-screen ScreenBounds entries, null until a source lists at least one screen; getScreenFor
     * searches this list.
     */
    protected static Vector screenRegions = null;
    /**
     * initialized guards the one-time method lookup and screenInfoLoaded guards the one-time cache
     * fill. Both are set even when every lookup or query failed, so a failure is never retried.
     */
    protected static boolean initialized = false;
    protected static boolean screenInfoLoaded = false;

    ScreenBounds2() {
    }

    protected static void loadScreenInfo() {
        if (!initialized) {
            // Look up the method objects that give access to the screen
            // information, depending on the JVM and OS.
            if (!PlatformInfo.isPluginJvm()) {
                // Only OS family 2 gets the GetSystemMetrics lookup; every other family leaves
                // systemMetricsMethod null.
                switch (PlatformInfo.getOsFamilyId()) {
                case 2:
                    try {
                        systemMetricsMethod = Class.forName("com.ms.win32.User32").getMethod("GetSystemMetrics", new Class[] {Integer.TYPE});
                    } catch (Exception e) {
                        systemMetricsMethod = null;
                    }
                }
            }
            try {
                // The lookups run only in the plug-in JVM and not on the Macintosh family. They
                // run in sequence, and an exception is swallowed, leaving every method after the
                // failing one null.
                if (PlatformInfo.isPluginJvm() &&
                    PlatformInfo.getOsFamilyId() != PlatformInfo.OS_MACINTOSH) {
                    getBoundsMethod =
                        Class.forName("java.awt.GraphicsConfiguration").getMethod("getBounds", new Class[] {});
                    Class genvClass = Class.forName("java.awt.GraphicsEnvironment");
                    getLocalEnvironmentMethod =
                        genvClass.getMethod("getLocalGraphicsEnvironment", new Class[] {});
                    getScreenDevicesMethod =
                        genvClass.getMethod("getScreenDevices", new Class[] {});
                    getDefaultDeviceMethod =
                        genvClass.getMethod("getDefaultScreenDevice", new Class[] {});
                    Class gdevClass = Class.forName("java.awt.GraphicsDevice");
                    getConfigurationsMethod =
                        gdevClass.getMethod("getConfigurations", new Class[] {});
                    getDefaultConfigMethod =
                        gdevClass.getMethod("getDefaultConfiguration", new Class[] {});

                    getMaxWindowBoundsMethod =
                        genvClass.getMethod("getMaximumWindowBounds", new Class[] {});
                }
            } catch (Exception e) {
            }
            initialized = true;
        }

        if (!screenInfoLoaded) {
            // Default values in case all information retrieval attempts fail.
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            virtualScreens.setBounds(0, 0, dim.width, dim.height);
            virtualScreens.setWorkingArea(0, 0, dim.width, dim.height);
            primaryScreens.setBounds(0, 0, dim.width, dim.height);
            primaryScreens.setWorkingArea(0, 0, dim.width, dim.height);

            try {
                // Use GetSystemMetrics to get specific information
                // about the virtual desktop.
                if (systemMetricsMethod != null) {
                    Integer vw = (Integer) systemMetricsMethod.invoke(null,
                            new Object[] { new Integer(ScreenBounds2.VIRTUAL_WIDTH_METRIC)});
                    Integer vh = (Integer) systemMetricsMethod.invoke(null,
                            new Object[] { new Integer(ScreenBounds2.VIRTUAL_HEIGHT_METRIC)});
                    Integer vx = (Integer) systemMetricsMethod.invoke(null,
                            new Object[] { new Integer(ScreenBounds2.VIRTUAL_X_METRIC)});
                    Integer vy = (Integer) systemMetricsMethod.invoke(null,
                            new Object[] { new Integer(ScreenBounds2.VIRTUAL_Y_METRIC)});

                    // A zero width or height is taken as no usable virtual desktop, so the Toolkit
                    // default stays in place.
                    if ((vw.intValue() != 0) && (vh.intValue() != 0)) {
                        virtualScreens.setBounds(vx.intValue(), vy.intValue(), vw.intValue(), vh.intValue());
                        virtualScreens.setWorkingArea(vx.intValue(), vy.intValue(), vw.intValue(), vh.intValue());
                    }
                }

                // Get specific information about the available display screens
                if (getBoundsMethod != null) {
                    Rectangle totalScreensBounds = new Rectangle();

                    // Run the java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment method.
                    Object genvObject = getLocalEnvironmentMethod.invoke(null, new Object[] { });

                    // Get the screen devices that can be displayed to.
                    Object[] screenDevices = (Object[]) getScreenDevicesMethod.invoke(genvObject, new Object[] { });
                    // The Vector is created once and filled in place; the fill runs only once
                    // because screenInfoLoaded is set afterwards.
                    if ((screenDevices.length > 0) && (ScreenBounds2.screenRegions == null)) {
                        screenRegions = new Vector(2);
                    }

                    for (int i = 0; i < screenDevices.length; i++) {
                        // Ask the default configuration of the device for its bounds ...
                        Object defaultConfig = getDefaultConfigMethod.invoke(screenDevices[i], new Object[] { });
                        Rectangle bounds = (Rectangle) getBoundsMethod.invoke(defaultConfig, new Object[] { });
                        // The union grows to cover every screen. Screens at (0,0,1024,768) and
                        // (1024,0,1280,1024) give (0,0,2304,1024); the starting empty rectangle at
                        // the origin is part of the union too.
                        totalScreensBounds = totalScreensBounds.union(bounds);

                        // Use the bounds to set up the working area.
                        ScreenBounds screenBound = new ScreenBounds();
                        // Each screen's working area is its full bounds; nothing is subtracted for
                        // taskbars or insets here.
                        screenBound.setWorkingArea(bounds);
                        screenBound.setBounds(bounds);
                        screenRegions.addElement(screenBound);
                    }
                    // Runs after the GetSystemMetrics step, so when both sources exist this result
                    // replaces the metrics.
                    virtualScreens.setBounds(totalScreensBounds);
                    virtualScreens.setWorkingArea(totalScreensBounds);
                }

                // Now get the maximal bounds available to a window.
                if (getMaxWindowBoundsMethod != null) {
                    Object genvObject = getLocalEnvironmentMethod.invoke(null, new Object[] { });
                    Rectangle maxBounds = (Rectangle) getMaxWindowBoundsMethod.invoke(genvObject, new Object[] { });
                    // Only the working area changes here; the primary bounds come from the default
                    // device in the next step.
                    primaryScreens.setWorkingArea(maxBounds);
                }

                // Finally, get the unadjusted screen information of the primary screen
                if (getDefaultConfigMethod != null) {
                    // getDefaultConfigMethod is found only after getBoundsMethod and the
                    // environment and device methods, so all of them are non-null here.
                    Object genvObject = getLocalEnvironmentMethod.invoke(null, new Object[] { });
                    Object defaultDevice = getDefaultDeviceMethod.invoke(genvObject, new Object[] { });
                    Object defaultConfig = getDefaultConfigMethod.invoke(defaultDevice, new Object[] { });
                    Rectangle bounds = (Rectangle) getBoundsMethod.invoke(defaultConfig, new Object[] { });
                    // Set this, but don't adjust the 'working area'.
                    primaryScreens.setBounds(bounds);
                }

                // On this platform, take the layout of the screens and the
                // primary screen from ScreenLayout where it provides them.
                if (!PlatformInfo.isPluginJvm() &&
                    PlatformInfo.getOsFamilyId() == PlatformInfo.OS_WINDOWS) {
                    try {
                        // The new instance is discarded; afterwards only ScreenLayout's static
                        // screens and primaryScreen fields are read.
                        new ScreenLayout();
                        if (ScreenLayout.screens != null) {
                            // When ScreenLayout.screens is null, this ensures that we keep
                            // the value of ScreenBounds2.screenRegions previously determined.
                            ScreenBounds2.screenRegions = new Vector(2);
                            for (Enumeration e = ScreenLayout.screens.elements(); e.hasMoreElements();) {
                                ScreenBounds2.screenRegions.addElement(e.nextElement());
                            }
                        }

                        // When the layout has no primary screen, this ensures that we keep
                        // the value of ScreenBounds2.primaryScreens previously determined.
                        if (ScreenLayout.primaryScreen != null) {
                            // The ScreenLayout object itself becomes the cached primary screen, so
                            // getPrimaryScreens returns that same instance.
                            ScreenBounds2.primaryScreens = ScreenLayout.primaryScreen;
                        }
                    }
                    catch (Throwable t) {
                        // Any Throwable from ScreenLayout, errors included, is printed, and the
                        // results gathered earlier are kept.
                        t.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            screenInfoLoaded = true;
        }
    }

    /**
     * Loads on first use, then returns the shared cached object, not a copy.
     */
    public static ScreenBounds getPrimaryScreens() {
        loadScreenInfo();
        return primaryScreens;
    }

    public static ScreenBounds getVirtualScreens() {
        loadScreenInfo();
        return virtualScreens;
    }

    /** Returns the screen that overlaps the given rectangle the most. */
    public static ScreenBounds getScreenFor(Rectangle r) {
        // Falls back to the primary screen when screenRegions is null or no screen overlaps r with
        // positive area. Ties keep the earlier screen, because the area must be strictly larger.
        // For r = (900,0,200,100) over screens (0,0,1024,768) and (1024,0,1280,1024), the overlaps
        // are 124x100 and 76x100, so the first screen wins.
        int area = 0;
        ScreenBounds bestMatch = ScreenBounds2.primaryScreens;

        if (ScreenBounds2.screenRegions != null) {
            Rectangle overlap;
            for (Enumeration e = screenRegions.elements(); e.hasMoreElements();) {
                ScreenBounds possibleTarget = (ScreenBounds) e.nextElement();
                overlap = r.intersection(possibleTarget.getBounds());
                if (overlap.width > 0 && overlap.height > 0 && (overlap.width*overlap.height) > area) {
                    bestMatch = possibleTarget;
                    area = overlap.width*overlap.height;
                }
            }
        }

        return bestMatch;
    }
}
