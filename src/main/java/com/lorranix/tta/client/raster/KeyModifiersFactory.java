/*
 * Hands out one shared KeyModifiers, which is created on the first getInstance call and cached
 * until setUseWin32 clears it. When useWin32 is off, or when the PlatformInfo checks fail, the
 * plain pass-through class is used. Otherwise it tries to load a subclass by name.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;

public final class KeyModifiersFactory {

    private static KeyModifiers instance = null;
    static boolean useWin32 = false;

    public KeyModifiersFactory() {}

    public static void setUseWin32(boolean b) {
        // Dropping the cached instance makes the next getInstance call choose again using the new
        // flag.
        instance = null;
        useWin32 = b;
    }

    public static synchronized KeyModifiers getInstance() {
        if (instance != null) {
            return instance;
        }
        if (!useWin32) {
            instance = new KeyModifiers();
        }
        else if (PlatformInfo.getBrowserId() == 1
                 && PlatformInfo.getOsFamilyId() != 4) {
            if (!PlatformInfo.isPluginJvm()
                && PlatformInfo.getOsFamilyId() == 2) {
                try {
                    // the Win32 implementation needs the Microsoft JVM's User32 class
                    Class.forName("com.ms.win32.User32");
                    instance = null;
                    instance = (KeyModifiers)
                        Class.forName("com.lorranix.tta.client.oF.i").newInstance();
                }
                catch(Throwable th) { }
            }
            // If the User32 probe, the load or the cast throws, instance is still null here, so
            // the plain class is used.
            if (instance == null) {
                instance = new KeyModifiers();
            }
        }
        else {
            instance = new KeyModifiers();
        }

        return instance;
    }

}
