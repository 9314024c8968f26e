/*
 * Keeps named settings in one static Hashtable shared by all callers and created on the first
 * write; reads before any write return null or the caller's default. Storing null removes the
 * name, and typed getters cast the stored object, so reading a name stored with another type
 * throws ClassCastException.
 */
package com.lorranix.tta.client.platform;

import java.util.Hashtable;

public class SettingsStore {
  /**
   * Null until the first write or initStore; calling initStore again replaces the table and drops
   * every entry.
   */
  static Hashtable store = null; 

  private static final String NETSCAPE_SECURITY_KEY = "NETSCAPE_SECURITY";
  /** Signed applet permission strings */
  public static final String PERM_CONNECT = "UniversalConnect";
  public static final String PERM_TOP_LEVEL_WINDOW = "UniversalTopLevelWindow";
  public static final String PERM_EXEC = "UniversalExecAccess";
  public static final String PERM_FILE = "UniversalFileAccess";
  public static final String PERM_PROPERTY_READ = "UniversalPropertyRead";
  public static final String PERM_PROPERTY_WRITE = "UniversalPropertyWrite";
  public static final String PERM_PREFERENCES_READ = "UniversalPreferencesRead";

  public final static void initStore() {
    store = new Hashtable();
  }

  private final static void ensureStore() {
    if (store == null) {
      initStore();
    }
  }

  /**
   * A null value removes the name instead of storing it, as Hashtable rejects null values.
   */
  public final static void setValue(String name, Object value) {
    if (null != value) {
      ensureStore();
      store.put(name, value);
    } else {
      if (null != store) {
        store.remove(name);
      }
    }
  }
    
  public final static void setInt(String name, int value) {
    ensureStore();
    store.put(name, new Integer(value));
  }

  public final static void setBoolean(String name, boolean flag) {
    ensureStore();
    store.put(name, new Boolean(flag));
  }

  public final static Object getValue(String name) {
    Object value = null;
    if (null != store) {
      value = store.get(name);
    }
    return value;
  }

  public final static String getString(String name) {
    return (String) getValue(name);
  }

  public final static int getInt(String name) {
    return getIntOrDefault(name, 0);
  }

  public final static boolean getBoolean(String name) {
    return getBooleanOrDefault(name, false);
  }

  public final static Object getValueOrDefault(String name, Object defaultValue) {
    Object value = getValue(name);
    if (null != value) {
      return value;
    } 
    return defaultValue;
  }

  public final static String getStringOrDefault(String name, String defaultValue) {
    return (String)getValueOrDefault(name, (Object) defaultValue);
  }
    
  /**
   * A missing name yields the default, e.g. nothing under "port" with default 80 gives 80; a
   * stored Integer 7 gives 7.
   */
  public final static int getIntOrDefault(String name, int defaultValue) {
    return ((Integer)getValueOrDefault(name, new Integer(defaultValue))).intValue();
  }

  public final static boolean getBooleanOrDefault(String name, boolean defaultValue) {
    return ((Boolean)getValueOrDefault(name, new Boolean(defaultValue))).booleanValue();
  }


    
  /**
   * Passing null clears the stored URL through setValue.
   */
  public final static void setLicenseWarnUrl(Object warnUrl) {
    setValue("licwarnurl", warnUrl);
  }
    
  public final static Object getLicenseWarnUrl() {
    return getValue("licwarnurl");
  }

}
