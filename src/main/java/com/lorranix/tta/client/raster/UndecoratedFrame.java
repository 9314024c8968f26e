/*
 * An AWT Frame that looks up optional Frame and Window methods by reflection and caches them in
 * static fields. Callers can then ask whether undecorated, focusable or iconified state can be
 * set, and apply it when it can. loadMethods runs its lookups only once, guarded by a static flag;
 * any lookup that fails leaves its field null or 0. Each apply method returns false when its
 * method was not found. Only the no-argument constructor and the supports methods trigger
 * loadMethods, so with just the title constructor the apply methods see nothing until one of those
 * has run.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;

import java.awt.Frame;
import java.lang.reflect.Method;

class UndecoratedFrame extends Frame
{
  protected static Method setUndecoratedMethod = null;
  protected static Method isUndecoratedMethod = null;
  protected static Method setStateMethod = null;
  protected static Method setExtendedStateMethod = null;
  protected static Method setFocusableWindowStateMethod = null;
  protected static int iconifiedState;
  protected static int normalState;

  protected static Method getHwndMethod = null;
  protected static Method showWindowMethod = null;

  private static boolean initialized;

  protected static void loadMethods() {
    // initialized is set at the end even when lookups failed, so failed lookups are not retried.
    if (!initialized) {
      // setUndecorated()/isUndecorated()
      try {
        // Each lookup sits in its own try block, so one that throws does not stop the others.
        Class frameClass = Class.forName("java.awt.Frame");
        setUndecoratedMethod = frameClass.getMethod("setUndecorated",
          new Class[] {boolean.class});
        isUndecoratedMethod = frameClass.getMethod("isUndecorated",
          new Class[] {});
      } catch (Exception e) {}

      // setFocusableWindowState()
      try {
        Class windowClass = Class.forName("java.awt.Window");
        setFocusableWindowStateMethod = windowClass.getMethod(
          "setFocusableWindowState", new Class[] { boolean.class });
      } catch (Exception e) {}

      // State constants
      try {
        Class frameClass = Class.forName("java.awt.Frame");
        // Field.getInt ignores its argument for static fields. If a lookup throws, any state not
        // yet read keeps its default of 0.
        iconifiedState = frameClass.getField("ICONIFIED").getInt(frameClass);
        normalState = frameClass.getField("NOTMAL").getInt(frameClass);
      } catch (Exception e) {}

      // setState()
      try {
        Class frameClass = Class.forName("java.awt.Frame");
        setStateMethod = frameClass.getMethod("setState",
          new Class[] {int.class});
      } catch (Exception e) {}

      // setExtendedState(), replacing setState() where available
      try {
        Class frameClass = Class.forName("java.awt.Frame");
        // When found, this replaces the setState method stored just above, so setStateMethod ends
        // up holding setExtendedState where it exists.
        setStateMethod = frameClass.getMethod("setExtendedState",
          new Class[] {int.class});
      } catch (Exception e) {}

      // The window-handle methods are looked up only outside the plug-in JVM and only when the OS
      // family id is 2.
      if (!PlatformInfo.isPluginJvm()
        && (PlatformInfo.getOsFamilyId() == 2)) {
        // Window handle access of the Microsoft VM
        try {
          Class peerClass = Class.forName("com.ms.awt.peer.ComponentPeerX");
          Class userClass = Class.forName("com.ms.win32.User32");
          getHwndMethod = peerClass.getMethod("gethwnd", new Class[] { });
          showWindowMethod = userClass.getMethod("ShowWindow",
            new Class[] { int.class, int.class });
        } catch (Exception e) {}
      }

      initialized = true;
    }
  }

  protected UndecoratedFrame() {
    super();
    loadMethods();
  }

  /**
   * Unlike the no-argument constructor, this does not call loadMethods.
   */
  protected UndecoratedFrame(String title) {
    super(title);
  }

  protected static boolean supportsUndecorated() {
    loadMethods();
    return setUndecoratedMethod != null;
  }

  protected static boolean supportsExtendedState() {
    loadMethods();
    // Reports true when any of the state-setting routes was found.
    return setStateMethod != null
        || setExtendedStateMethod != null
        || (getHwndMethod != null && showWindowMethod != null);
  }

  protected boolean applyIconState(boolean isMinimized) {
    if (setStateMethod == null 
        && setExtendedStateMethod == null
        && (getHwndMethod == null || showWindowMethod == null)) {
      return false;
    }
    
    try {
      // setExtendedStateMethod is tried first, then setStateMethod. The int state is boxed as an
      // Integer because reflective invoke takes objects.
      if (setExtendedStateMethod != null) {
        Object [] props = new Object[] {
          new Integer(isMinimized ? iconifiedState : normalState)
        };

        setExtendedStateMethod.invoke(this, props);
      } else if (setStateMethod != null) {
        Object [] props = new Object[] {
          new Integer(isMinimized ? iconifiedState : normalState)
        };

        setStateMethod.invoke(this, props);
      }
    } catch (Exception e) {
      // Any failure during the reflective call is reported as false.
      return false;
    }
    
    return true;
  }

  /**
   * Returns true whenever the method was found; an exception from the call is swallowed and does
   * not change the result.
   */
  protected boolean applyUndecorated(boolean undecorated) {
    if (setUndecoratedMethod == null) {
      return false;
    }

    try {
      Object [] props = new Object[] {
        new Boolean(undecorated) };

      setUndecoratedMethod.invoke(this, props);
    } catch (Exception e) {}

    return true;
  }

  protected boolean applyFocusable(boolean focusableWindowState) {
    if (setFocusableWindowStateMethod == null) {
      return false;
    }

    try {
      Object [] props = new Object[] {
        new Boolean(focusableWindowState) };

      setFocusableWindowStateMethod.invoke(this, props);
    } catch (Exception e) {}

    return true;
  }

  /**
   * Static, so it works on any Frame. It returns false both when the method is absent and when the
   * call fails, so false does not by itself mean the frame is decorated.
   */
  protected static boolean queryUndecorated(Frame frame) {
    if (isUndecoratedMethod == null) {
      return false;
    }

    try {
      Boolean undecorated = (Boolean)isUndecoratedMethod.
        invoke(frame, new Object[] {});

      return undecorated.booleanValue();
    } catch (Exception e) {
      return false;
    }
  }
}
