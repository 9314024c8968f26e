/*
 * Resolves localized text by key: lookups try a primary resource bundle named by the caller, then
 * the package's default bundle m, and apply MessageFormat when arguments are supplied. Loaded
 * bundles are cached by name, and the cache is dropped whenever the JVM default locale changes. It
 * also loads a small GIF icon from the class's resources on first request and keeps it.
 */
package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessages implements MessageSource {

    // ********************************************
    // Constants
    // ********************************************
    private static final String DEFAULT_BUNDLE_NAME = "com.lorranix.tta.client.tcc.lwplugin.messages.m";
    private static final String IMAGE_DIR = "images";
    private static final String ICON_FILE_NAME = "logo16_icon.gif";
    // ********************************************
    // Private variables
    // ********************************************
    private Hashtable bundleCache = new Hashtable();
    /**
     * Locale the cached bundles were loaded for; each lookup compares it with the current default.
     */
    private Locale locale = Locale.getDefault();
    private String bundleName;
    /**
     * Searched before the default bundle; when null, lookups go straight to the default bundle.
     */
    private String primaryBundleName;
    /**
     * Set on the first successful getIcon call; stays null after a failed load, so the next call
     * tries again.
     */
    private Image icon;
    
    public LocalizedMessages(String primaryBundleName, String bundleName) {
        this.primaryBundleName = primaryBundleName;
        this.bundleName = bundleName;
    }
    
    private String lookupMessage(String bundleName, String messageKey, Object[] arguments) {
        if (bundleName == null) {
            return null;
        }
        // Cached bundles belong to the old locale, so a default-locale change empties the cache
        // and forces reloading.
        if (!Locale.getDefault().equals(locale)) {
            bundleCache.clear();
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = (ResourceBundle) bundleCache.get(bundleName);
        if (bundle == null) {
            try {
                // A missing bundle throws MissingResourceException, which is caught below and
                // leaves bundle null so the caller falls back.
                bundle = ResourceBundle.getBundle(bundleName);
                if (bundle != null) { // can't cache a null message!
                    DebugLog.logDebug("Loaded bundle " + bundleName + " for locale " + locale);
                    bundleCache.put(bundleName, bundle);
                }
            } catch (MissingResourceException e) { // continue to next bundle
            }
        }
        if (bundle == null) {
            DebugLog.logInfo("Can't load bundle " + bundleName + " for locale " + locale);
            return null;
        }
        
        try {
            String message = bundle.getString(messageKey);
            if (message != null) {
                // Without arguments the text is returned as stored, so a pattern such as "Error -
                // {0}" keeps its placeholder.
                if (arguments == null) {
                    return message;
                } else {
                    // Example: pattern "Error - {0}" with arguments {"Upload"} yields "Error -
                    // Upload".
                    return MessageFormat.format(message, arguments);
                }
            }
        } catch (MissingResourceException e) { // continue to next bundle
            
        }
        // Reached when the key is absent from this bundle; null tells getString to try the next
        // bundle.
        return null;
    }
    
    /**
     * Resolves through getString, so a missing entry gives an empty string.
     */
    public final String getTitle() {
        // Looks up the message stored under the configured title key
        return getString(bundleName);
        
    }
    
    public Image getIcon() {
        if (icon == null) {
            String filePath = IMAGE_DIR + "/" + ICON_FILE_NAME;
            DebugLog.logDebug("Loading icon: " + filePath);
            InputStream input = null;
            try {
                input = getClass().getResourceAsStream(filePath);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int chr;
                // Copies the resource into memory one byte at a time before building the image;
                // any failure here is logged and leaves icon null.
                while ((chr = input.read()) >= 0) {
                    output.write(chr);
                }
                icon = Toolkit.getDefaultToolkit().createImage(output.toByteArray());
            } catch (Exception e) {
                DebugLog.logExceptionWithMessage("Caught the following while trying to load " + filePath, e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return icon;
    }
    
    public final String getString(String messageKey) {
        return getString(messageKey, null);
    }
    
    /**
     * Example: if "I0_LabelOK" is absent from the primary bundle, m supplies "OK"; a key found in
     * neither bundle is logged and gives "".
     */
    public final String getString(String messageKey, Object[] arguments) {
        String message = lookupMessage(primaryBundleName, messageKey, arguments);
        if (message == null) { // look in default bundle
            message = lookupMessage(DEFAULT_BUNDLE_NAME, messageKey, arguments);
        }
        if (message == null) {
            DebugLog.logInfo("Missing resource: " + messageKey + " in bundles " + primaryBundleName + " and " + DEFAULT_BUNDLE_NAME +
                    " for locale " + locale);
            return "";
        }
        return message;
    }
}
