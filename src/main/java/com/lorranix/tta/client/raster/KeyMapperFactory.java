/*
 * Lazily builds one shared KeyMapper under a lock; later calls return the cached instance,
 * whichever branch created it.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;

public final class KeyMapperFactory {

  private static KeyMapper instance = null;

  public static synchronized KeyMapper getInstance() {
    if (instance != null) {
      return instance;
    }

    // Only browser id 1 tries the Win32 mapper; any other id gets the base mapper.
    if (PlatformInfo.getBrowserId() != 1) {
        return instance = new KeyMapper();
    }

    try {
        /* use the Win32 key mapper only if com.ms.win32 is available */
        Class.forName("com.ms.win32.User32");
        return instance = (KeyMapper) Class.forName("com.lorranix.tta.client.oF.r").newInstance();
    } catch (Throwable t) {
        return instance = new KeyMapper();
    }
  }
}
