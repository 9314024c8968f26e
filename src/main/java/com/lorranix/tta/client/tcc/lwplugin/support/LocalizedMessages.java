/*
 * Resolves message keys to localized text: formatMessage asks lookupMessage for the configured
 * bundle, then for the default qG.m bundle, and returns "" when both miss. lookupMessage swaps the
 * bundle name according to the locale tag's language prefix, loads the bundle by name, caches it
 * in bundleCache and applies MessageFormat when arguments are given. getIcon separately reads a
 * classpath image and caches it.
 */
package com.lorranix.tta.client.tcc.lwplugin.support;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Choose the correct Messages subclass and invoke the message call
 */
public class LocalizedMessages implements MessageSource {
  /**
   * Fallback for every lookup; a key that is absent both here and in the chosen bundle makes
   * formatMessage log a warning and return the empty string.
   */
  private static final String DEFAULT_BUNDLE_NAME = "com.lorranix.tta.client.tcc.lwplugin.qG.m";
  private static final String IMAGE_DIR = "images";
  private static final String ICON_FILE_NAME = "logo16_icon.gif";

  private Hashtable bundleCache = new Hashtable();
  private Locale locale = Locale.getDefault();
  private String messageKey;
  private String localeTag = null;
  private String lowerLocaleTag = null;
  private String bundleName;
  private Image icon;

  /**
   * Without a localeTag the given bundles are used as they stand.
   */
  public LocalizedMessages(String bundleName, String messageKey, String localeTag) {
    this.bundleName = bundleName;
    this.messageKey = messageKey;
    this.localeTag = localeTag;
    if (this.localeTag != null) {
      // Lowercased once so the prefix tests in lookupMessage ignore case, e.g. "DE-ch" matches
      // "de".
      this.lowerLocaleTag = this.localeTag.toLowerCase();
    }
  }


  /** @return Locale object by analyzing simple locale String
   */
  private Locale parseLocale(String loc) {
    try {
      // Accepts "de-CH" as well as "de_CH"; a null loc throws here, and the catch returns the JVM
      // default locale.
      loc = loc.replace('-','_');
      // Strings longer than two characters are split into language and country, while shorter ones
      // like "fr" become a language-only Locale; "fr_" has no second token, so nextToken throws
      // and the default is returned.
      if (loc != null && loc.length() > 2) {
        StringTokenizer st = new StringTokenizer(loc, "_");
        String lang = st.nextToken();
        String country = st.nextToken();
        return new Locale(lang, country);
      }
      return new Locale(loc);
    }
    catch (Exception e) {
      return Locale.getDefault();
    }
  }

  private static String dumpBundle(ResourceBundle bundle) {
    Enumeration keys = bundle.getKeys();
    Vector vector = new Vector();
    String sep = System.getProperty("line.separator", "\n");

    while(keys.hasMoreElements()) {
      vector.addElement(keys.nextElement());
    }

    // bubble sort the keys
    for(int i = vector.size() - 2; i >= 0; i--) {
      for(int j = 0; j <= i; j++) {
        String s1 = vector.elementAt(j).toString();
        String s2 = vector.elementAt(j+1).toString();
        if (s1.compareTo(s2) > 0) {
          vector.setElementAt(s2, j);
          vector.setElementAt(s1, j+1);
        }
      }
    }
    keys = vector.elements();

    // produce the output in sorted key order
    StringBuilder sb = new StringBuilder();
    String key = null;
    Object value = null;
    try {
      while(keys.hasMoreElements()) {
        key = keys.nextElement().toString();
        value = bundle.getObject(key);
        // The separator plus three spaces follows each pair, so every pair after the first is
        // indented: "a: 1\n   b: 2\n   ".
        sb.append(key).append(": ").append(value).append(sep).append("   ");
      }
    }
    catch(MissingResourceException e) {
      sb.append("<<error processing bundle :" + e + ">>");
    }
    return sb.toString();
  }

  private String lookupMessage(String bundleName, String name, Object[] args) {
    if (bundleName == null) {
      return null;
    }

    if (lowerLocaleTag == null) {
      // no PreferredLanguage: the given bundle is kept
    } else if (bundleName.equals("com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages2")) {
      if (lowerLocaleTag.startsWith("de")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TCCMessages";
      } else if (lowerLocaleTag.startsWith("fr")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages";
      } else if (lowerLocaleTag.startsWith("ja")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_ja";
      } else if (lowerLocaleTag.startsWith("ko")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_ko";
      } else if (lowerLocaleTag.startsWith("zh")) {
        // Tags of five or more characters whose fourth and fifth characters aren't "cn" choose
        // zh_TW, as "zh-TW" gives "tw"; "zh", "zh-CN" and "zh_cn" choose zh_CN.
        if ((this.localeTag.length() >= 5) &&
            (!lowerLocaleTag.substring(3,5).equals("cn"))) {
          bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_zh_TW";
        } else {
          bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_zh_CN";
        }
      }
    } else {
      if (lowerLocaleTag.startsWith("de")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.n";
      } else if (lowerLocaleTag.startsWith("fr")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.o";
      } else if (lowerLocaleTag.startsWith("ja")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.p";
      } else if (lowerLocaleTag.startsWith("ko")) {
        bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.q";
      } else if (lowerLocaleTag.startsWith("zh")) {
        // Same zh rule as above: "zh-HK" selects s, while "zh" or "zh-CN" selects r.
        if ((this.localeTag.length() >= 5) &&
            (!lowerLocaleTag.substring(3,5).equals("cn"))) {
              bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.s";
            } else {
              bundleName = "com.lorranix.tta.client.tcc.lwplugin.qG.r";
            }
      }
    }

    if (!Locale.getDefault().equals(locale)) {
      // Recreate the cache if the locale has changed.
      bundleCache.clear();
      locale = Locale.getDefault();
    }

    // The parsed tag only labels the log lines; getBundle below takes no Locale, so it resolves
    // against the JVM default.
    locale = parseLocale(localeTag);
    ResourceBundle bundle = (ResourceBundle) bundleCache.get(bundleName);
    if (bundle == null) {
      try {
        // A load failure is swallowed and leaves bundle null, which triggers the warning below.
        bundle = ResourceBundle.getBundle(bundleName);
        if (bundle != null) {
          DebugLog.debug("Loaded bundle " + bundleName + " for locale " + locale);
          bundleCache.put(bundleName, bundle);
        }
      }
      catch (MissingResourceException e) {
      }
    }
    if (bundle == null) {
      DebugLog.warn("Can't load bundle " + bundleName + " for locale " + locale);
      return null;
    } else {
      try {
        String text = bundle.getString(name);
        if (text == null) {
          return null;
        } else {
          // Without args the raw text is returned with any {0} left literal; with args, "Error -
          // {0}" and {"Save"} give "Error - Save".
          return args == null ? text : MessageFormat.format(text, args);
        }
      }
      catch (MissingResourceException e) {
        return null;
      }
    }
  }

  public final String getMessage() {
    return getMessageByKey(messageKey);
  }

  public Image getIcon() {
    if (icon == null) {
      String pathName = IMAGE_DIR + "/" + ICON_FILE_NAME;
      DebugLog.debug("Loading icon: " + pathName);
      InputStream in = null;
      ByteArrayOutputStream out = null;
      // The relative path resolves against this class's package; a missing resource yields a null
      // stream whose read throws, the catch logs it, and icon stays null so later calls retry.
      try {
        in = getClass().getResourceAsStream(pathName);
        out = new ByteArrayOutputStream();
        for (;;) {
          int c = in.read();
          if (c < 0) break;
          out.write(c);
	      }
	      icon = Toolkit.getDefaultToolkit().createImage(out.toByteArray());
      }
      catch (Exception ex) {
	      DebugLog.error("Caught the following while trying to load " + pathName, ex);
      }
      finally {
	      try { if (in  != null) in.close(); } catch (IOException ex) {};
	      try { if (out != null) out.close(); } catch (IOException ex) {};
      }
    }
    return icon;
  }

  public final String getMessageByKey(String name) {
    return formatMessage(name, null);
  }

  public final String formatMessage(String name, Object[] msgargs) {
    String msg = lookupMessage(bundleName, name, msgargs);
    if (msg == null) {
      msg = lookupMessage(DEFAULT_BUNDLE_NAME, name, msgargs);
    }
    if (msg == null) {
      DebugLog.warn("Missing resource: " + name +
                      " in bundles " + bundleName + " and " + DEFAULT_BUNDLE_NAME +
                      " for locale " + this.locale);
      // Callers get "" rather than null for a key found in neither bundle.
      return "";
    } else {
      return msg;
    }
  }

}
