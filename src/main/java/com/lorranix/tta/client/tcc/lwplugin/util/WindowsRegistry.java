/*
 * Reads string values from the Windows registry by calling registry methods of the platform's
 * Preferences implementation through reflection. A static initializer looks up the open, close and
 * query methods on the runtime class of the user root, makes them accessible and caches them by
 * name. readRegistryValue opens a key in the chosen hive, queries one value, closes the handle in
 * a finally block and returns the value as a trimmed string. It returns null when the scope is
 * unknown, the key can't be opened or the value can't be read. main reads the same value from the
 * machine hive and then the user hive and prints both.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public final class WindowsRegistry {
    
    // make sure these match up with the private values in java.util.prefs.WindowsPreferences
    public static final int USER_SCOPE = 0x80000001; // (Integer.MIN_VALUE + 1);
    public static final int MACHINE_SCOPE = 0x80000002; // (Integer.MIN_VALUE + 2);
       public static final String LOCAL_MACHINE_HIVE = "HKEY_LOCAL_MACHINE";
    public static final String CURRENT_USER_HIVE = "HKEY_CURRENT_USER";
    private static final String WINDOWS_REG_PREFIX = "WindowsReg";
    private static final String OPEN_KEY = "OpenKey";
    private static final String CLOSE_KEY = "CloseKey";
    private static final String QUERY_VALUE = "QueryValueEx";
    private static final String ENUM_VALUE = "EnumValue";
    private static final String QUERY_INFO = "QueryInfoKey1";
    
    public static final int SUCCESS = 0;
    public static final int NOT_FOUND = 2;
    public static final int ACCESS_DENIED = 5;
    
    private static final int KEY_ALL_ACCESS = 0x000f003f;
    private static final int KEY_READ = 0x00020019;

    private static final Preferences systemRoot = Preferences.systemRoot();
    private static final Preferences userRoot = Preferences.userRoot();
    
    /**
     * The registry methods are looked up on this runtime class, so only an implementation that
     * declares them can be used; for any other, loadMethods logs one warning per method it can't
     * find.
     */
    private static final Class<? extends Preferences> preferencesClass = userRoot.getClass();

    // registry methods of the Windows preferences class, made accessible and keyed by name
    private static final Map<String,Method> methodCache = new HashMap<String,Method>();
    
    static {
        loadMethods();
    }

    /**
     * Only MACHINE_SCOPE and USER_SCOPE are accepted; the scope picks the root whose methods are
     * invoked and the hive name used in log messages.
     */
    static public String readRegistryValue(int scope, String keypath, String key) {
        byte[] value = null;
        Preferences prefs = null;
        String scopestring = null;
        int[] handles;
        switch (scope) {
        case MACHINE_SCOPE:
            prefs = systemRoot;
            scopestring = LOCAL_MACHINE_HIVE;
            break;
        case USER_SCOPE:
            prefs = userRoot;
            scopestring = CURRENT_USER_HIVE;
            break;
        default:
            ClientLog.log(ClientLog.WARNING_LEVEL, "Unknown registry scope {0}", scope);
            return null;
        }
        
        try {
            handles = openKey(prefs, keypath);
            
            // The open call returns a pair: element 0 is the handle and element 1 the status. On
            // any non-zero status no handle is held, so the method returns without closing.
            if (handles[1] != SUCCESS) {
                if (handles[1] == NOT_FOUND) {
                    ClientLog.log(ClientLog.WARNING_LEVEL, "Not found {0}/{1}", new Object[] {scopestring, keypath}); 
                } else if (handles[1] == ACCESS_DENIED) {
                    ClientLog.log(ClientLog.WARNING_LEVEL, "Access denied to {0}/{1}", new Object[] {scopestring, keypath});                    
                } else {
                    ClientLog.log(ClientLog.WARNING_LEVEL, "Unable to open {0}/{1}", new Object[] {scopestring, keypath});
                }
                return null;
            }
            ClientLog.log(ClientLog.DEBUG_LEVEL, "Found registry key {0}/{1}", new Object[] {scopestring, keypath});
        } catch (Exception e) {
                ClientLog.warn("Failed to open " + keypath, e);
                return null;
        }

        try {
                try {
                // Index SUCCESS is 0, so this reads the handle element of the pair returned by
                // openKey.
                value = queryValue(prefs, handles[SUCCESS], key);
                if (value == null) {
                        ClientLog.log(ClientLog.DEBUG_LEVEL, "Nothing in registry for {0} -> {1}", new Object[] {keypath, key});
                }
            } catch (Exception e) {
                ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to get value for {0} -> {1} : {2}", new Object[] {keypath, key, e}); 
            }
        } finally {
            // Runs whether or not the query threw, so the handle opened above is always released
            // once opening succeeded.
            try {
                closeKey(prefs, handles[SUCCESS]);
            } catch (Exception e) {
                ClientLog.warn("Failed to close registry key", e);
            }
        }
        // new String uses the platform default charset; trim strips leading and trailing
        // characters up to space, which includes any terminating zero byte.
        return value != null ? (new String(value)).trim() : null;
    }
        
    private static int[] openKey (Preferences prefs, String keypath)
        throws   IllegalAccessException, 
          IllegalArgumentException, 
        InvocationTargetException
    {
        // The hive is derived from which root was passed: systemRoot gives MACHINE_SCOPE, any
        // other root gives USER_SCOPE.
        Integer scope = prefs == systemRoot ? MACHINE_SCOPE : USER_SCOPE;
    
        Method openKey = methodCache.get(OPEN_KEY);
        ClientLog.log(ClientLog.DEBUG_LEVEL, "{0}: {1} - {2},{3},{4}", new Object[] {openKey, prefs, scope, keypath, KEY_READ});
        // If OpenKey was not found at load time, get returns null and the call throws
        // NullPointerException, which readRegistryValue catches and logs.
        return (int[])openKey.invoke(prefs, scope, toNullTerminatedBytes(keypath), new Integer(KEY_READ));
    }
    
    private static void closeKey(Preferences prefs, int handle) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method closeKey = methodCache.get(CLOSE_KEY);
        closeKey.invoke(prefs, handle);
    }
    
    private static byte [] queryValue (Preferences prefs, int handle, String key)
        throws   IllegalAccessException, 
          IllegalArgumentException, 
        InvocationTargetException
    {
        Method queryValue = methodCache.get(QUERY_VALUE);
        byte [] value = (byte[])queryValue.invoke(prefs, handle, toNullTerminatedBytes(key));
        return value;
    }
    
    private static void loadMethods () {
        // Each entry pairs a method-name suffix with its parameter types; the looked-up name is
        // the prefix plus the suffix, e.g. WindowsRegOpenKey taking (int, byte[], int).
        Object[][] names =
        {
            { OPEN_KEY,      new Class<?> [] { Integer.TYPE, byte[].class, Integer.TYPE }},
            { CLOSE_KEY,     new Class<?> [] { Integer.TYPE }},
            { QUERY_VALUE,   new Class<?> [] { Integer.TYPE, byte[].class }},
        };

        for (Object[] entry : names) {
            try {
                Method method = preferencesClass.getDeclaredMethod(WINDOWS_REG_PREFIX+entry[0], (Class<?>[])entry[1]);
                // Allows invoke to call the method even though it is not public.
                method.setAccessible(true);
                methodCache.put(entry[0].toString(), method);
            } catch (NoSuchMethodException ex) {
                ClientLog.log(ClientLog.WARNING_LEVEL, "Failed to load {0} on windows preferences", entry[0]);
            }
        }
    }

    /**
     * Each char is narrowed to its low 8 bits and a zero byte appended, so "Ab" becomes a 3-byte
     * array: 'A', 'b', 0.
     */
    private static byte[] toNullTerminatedBytes(String str) {
        byte [] bytes = new byte[str.length()+1];
        int i;
        for(i=0;i<str.length();i++) {
            bytes[i] = (byte)str.charAt(i);
        }
        
        bytes[str.length()] = 0; // null terminated string
        return bytes;
    }
    
    /**
     * Expects the key path in args[0] and the value name in args[1].
     */
    public static void main(String[] args) {
        System.out.println("Reading registry key " + args[0] + " -> " + args[1]);
        String systemValue = readRegistryValue(MACHINE_SCOPE, args[0], args[1]);
        System.out.println("System value: " + (systemValue));
        String userValue = readRegistryValue(USER_SCOPE, args[0], args[1]);
        System.out.println("User value: " + (userValue));
    }
}
