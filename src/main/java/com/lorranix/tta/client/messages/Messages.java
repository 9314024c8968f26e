/*
 * Resolves message keys to localized strings, formats them with MessageFormat and optionally
 * prints them to standard error. Every lookup goes through lookup, which searches one fixed bundle
 * name in two stages: a PropertyBundle loaded relative to codeBase, then ResourceBundle.getBundle
 * if the first stage yields nothing. Each stage keeps its own static cache, and both caches are
 * cleared when the JVM default locale changes. log wraps a text in a log format string by writing
 * it into the shared productArgs array, and the many public overloads are thin aliases of
 * getString, getMessage or log.
 */
package com.lorranix.tta.client.messages;

import com.lorranix.tta.client.platform.AwtHelper;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/** Standard message facility. */
public class Messages {
    /**
     * Every lookup uses this one bundle name; the bundle argument of getMessage only decides how
     * mapLegacyKey rewrites the key.
     */
    private final static String bundleName = "com.lorranix.tta.client.messages.ClientMessages";
    /**
     * Maps a bundle name to its loaded ResourceBundle, or to the name string itself when loading
     * failed, so a failed load is not retried; casting that string raises ClassCastException,
     * which lookup turns into null.
     */
    private static Hashtable defaultBundles = new Hashtable();
    private static Hashtable bundles = new Hashtable();
    /**
     * Locale the cached bundles belong to, compared with Locale.getDefault() on each lookup.
     */
    private static Locale locale = Locale.getDefault();
    /**
     * Format arguments for log output: the first two slots are fixed, and the third is overwritten
     * with each message while the lock on this array is held.
     */
    private static Object [] productArgs = new Object [] {
        "Secure Global Desktop", "4.20.983", ""
    };
    /**
     * Used when no arguments are given, so the pattern is still run through MessageFormat: a
     * doubled quote becomes one quote and {0} becomes empty.
     */
    private static Object [] emptyArgs = new Object [] { "" };
    /**
     * Only gates printing; log still formats the message when this is false.
     */
    private static boolean logEnabled = true;
    private static java.net.URL codeBase = null;

    public static void setLogEnabled(boolean newLogEnabled) {
        logEnabled = newLogEnabled;
    }

    public static void log(String message) {
        if (message != null && message.length() > 0) {
            String formatted = null;
            // The lock keeps one thread's message in slot 2 until its own format call has read it.
            synchronized (productArgs) {
                productArgs[2] = message;
                formatted = getString("I3_LogFmt", productArgs);
            }
            // A missing format key makes lookup return "", so nothing is printed in that case.
            if (formatted != null && formatted.length() > 0 && logEnabled) {
                System.err.println(formatted);
            }
        }
    }

    public static void logMessage(String bundle, String key) {
        log(getMessage(bundle, key));
    }

    public static void logMessage(String bundle, String key, Object [] args) {
        log(getMessage(bundle, key, args));
    }

    public static String getMessage(String bundle, String key) {
        return getMessage(bundle, key, null);
    }

    public static String getMessage(String bundle, String key, Object [] args) {
        return lookup(bundleName, mapLegacyKey(bundle, key), args);
    }

    private static String lookup(String bundle, String key, Object [] args) {
        String msg = null;
        ResourceBundle rBundle = null;
        try {
            synchronized (bundles) {
                Locale currentLocale = Locale.getDefault();
                // After a locale change both caches are emptied, so the next load picks up bundles
                // for the new locale.
                if (!currentLocale.equals(locale)) {
                    defaultBundles.clear();
                    bundles.clear();
                    locale = Locale.getDefault();
                }

                if (bundles.containsKey(bundle)) {
                    try {
                        rBundle = (ResourceBundle) bundles.get(bundle);
                    } catch (ClassCastException e) {
                        rBundle = null;
                    }
                } else {
                    // Try to load the resource bundle relative to the code base.
                    rBundle = PropertyBundle.load(bundle, codeBase, Locale.getDefault());
                    if (rBundle != null) {
                        bundles.put(bundle, rBundle);
                    } else {
                        // Caches the name as a failure marker, so a missing bundle is not loaded
                        // again on every call.
                        bundles.put(bundle, bundle);
                    }
                }
                if (rBundle != null) {
                    // Found the resource bundle, load the string.
                    msg = rBundle.getString(key);
                    if (args != null) {
                        msg = MessageFormat.format(msg, args);
                    } else {
                        msg = MessageFormat.format(msg, emptyArgs);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (msg == null) {
            // Try to load the resource bundle using the default mechanism.
            try {
                synchronized (defaultBundles) {
                    if (defaultBundles.containsKey(bundle)) {
                        try {
                            rBundle = (ResourceBundle) defaultBundles.get(bundle);
                        } catch (ClassCastException e) {
                            rBundle = null;
                        }
                    } else {
                        // If AwtHelper supplies a privilege method, it is invoked before
                        // getBundle; any failure of that call is ignored and loading goes ahead.
                        Method method = AwtHelper.getEnablePrivilegeMethod();
                        if (method != null) {
                            try {
                                method.invoke(null, new Object [] { "UniversalConnect" });
                            } catch (Exception e) {
                            }
                        }
                        // Uses the current default locale; a missing bundle throws and is reported
                        // by the catch below.
                        rBundle = ResourceBundle.getBundle(bundle);
                        if (rBundle != null) {
                            defaultBundles.put(bundle, rBundle);
                        } else {
                            defaultBundles.put(bundle, bundle);
                        }
                    }
                    if (rBundle != null) {
                        // Found the resource bundle, load the string.
                        msg = rBundle.getString(key);
                        if (args != null) {
                            msg = MessageFormat.format(msg, args);
                        } else {
                            msg = MessageFormat.format(msg, emptyArgs);
                        }
                    }
                }
            } catch (Exception e) {
                // Reports the failure on standard output, naming the key and bundle, and the
                // method goes on to return "".
                System.out.println("Exception getting "+key+" from "+bundle+": "+e);
            }
        }

        // Callers never receive null: a key missing from both stages yields "".
        if (msg == null) {
            msg = "";
        }

        return msg;
    }

    /**
     * Only used by the first lookup stage; bundles already cached are not reloaded when this
     * changes.
     */
    public static void setCodeBase(java.net.URL newCodeBase) {
        codeBase = newCodeBase;
    }

    // Maps legacy keys to their bundle-specific replacements.
    private static String mapLegacyKey(String bundle, String key) {
        if (key != null && bundle != null) {
            if (key.equalsIgnoreCase("I0_Start")) {
                if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.LaunchResources")) {
                    key = "I0_LaunchStart";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.AuthenticateResources")) {
                    key = "I0_LoginStart";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.TransportResources")) {
                    key = "I0_BootStrapStart";
                }
            } else if (key.equalsIgnoreCase("I0_ConnIntl")) {
                if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.AuthenticateResources")) {
                    key = "I0_LoginConnIntl";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.WebtopResources")) {
                    key = "I0_WebtopConnIntl";
                }
            } else if (key.equalsIgnoreCase("I0_ConnStd")) {
                if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.AuthenticateResources")) {
                    key = "I0_LoginConnStd";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.WebtopResources")) {
                    key = "I0_WebtopConnStd";
                }
            } else if (key.equalsIgnoreCase("I0_ConnStrong")) {
                if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.AuthenticateResources")) {
                    key = "I0_LoginConnStrong";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.WebtopResources")) {
                    key = "I0_WebtopConnStrong";
                }
            } else if (key.equalsIgnoreCase("I0_ConnUndef")) {
                if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.AuthenticateResources")) {
                    key = "I0_LoginConnUndef";
                } else if (bundle.equalsIgnoreCase("com.jalnotor.tta.client.i18nstr.WebtopResources")) {
                    key = "I0_WebtopConnUndef";
                }
            }
        }
        // Otherwise, just return the key.
        return key;
    }

    public static void logString(String key) {
        logString(key, (Object []) null);
    }

    public static void logString(String key, Object [] args) {
        // Unlike logMessage(bundle, key), this passes the key to lookup without mapLegacyKey.
        log(lookup(bundleName, key, args));
    }

    public static String getString(String key) {
        return lookup(bundleName, key, null);
    }

    public static String getString(String key, Object [] args) {
        return lookup(bundleName, key, args);
    }

    /**
     * These key-only overloads look the key up directly and never apply mapLegacyKey.
     */
    public static String getMessage(String key) {
        return getString(key);
    }

    public static String getMessage(String key, Object [] args) {
        return getString(key, args);
    }

    public static String formatMessage(String key, Object [] args) {
        return getString(key, args);
    }

    public static void logKey(String key) {
        logString(key);
    }

    public static void logMessage(String key, Object [] args) {
        logString(key, args);
    }

    public static void logLine(String message) {
        log(message);
    }
}
