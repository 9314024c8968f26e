package com.lorranix.tta.client.messages;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads a message bundle kept as a properties file beside the code base, so that a site can
 * supply its own text: the bundle name with dots as slashes, the locale appended as
 * ResourceBundle names it, most specific first.
 */
class PropertyBundle {

    static ResourceBundle load(String name, URL codeBase, Locale locale) {
        if (codeBase == null || name == null) {
            return null;
        }
        String base = name.replace('.', '/');
        String [] suffixes = new String [] {
            "_" + locale.getLanguage() + "_" + locale.getCountry(),
            "_" + locale.getLanguage(),
            ""
        };
        for (int i = 0; i < suffixes.length; i++) {
            InputStream in = null;
            try {
                in = new URL(codeBase, base + suffixes[i] + ".properties").openStream();
                return new PropertyResourceBundle(in);
            } catch (Exception e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }
}
