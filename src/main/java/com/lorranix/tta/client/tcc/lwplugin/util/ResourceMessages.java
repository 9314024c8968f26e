/*
 * Supplies localized, optionally formatted message strings and a plugin icon loaded once from the
 * class path. getMessage looks each key up first in the bundle named at construction and then in
 * the base m tables. For each of these, lookupMessage maps the lowercased language setting to a
 * suffixed bundle name, loads it and caches it by that name. A missing bundle or key yields null
 * there, and only when both lookups fail is an empty string returned.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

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

public class ResourceMessages implements LogSource {

	/**
	 * Fallback bundle; getMessage searches it whenever the bundle given to the constructor has no
	 * entry for the key.
	 */
	private static final String BUNDLE_BASE_NAME =
		 "com.lorranix.tta.client.tcc.lwplugin.util.m";
	private static final String IMAGES_DIR = "images";

	private static final String ICON_FILE_NAME = "logo16_icon.gif";

	/**
	 * Maps a language-mapped bundle name to its loaded ResourceBundle; emptied when the locale
	 * check in lookupMessage sees a change.
	 */
	private Hashtable bundleCache = new Hashtable();

	/* key of the title message, fixed at object creation */
	private String titleKey;
	private String localeSetting = null;
	/**
	 * Lowercased copy of localeSetting, used for the prefix tests; null means no language mapping,
	 * so bundle names are used as given.
	 */
	private String languageCode = null;

	/* our locale */
	private Locale locale = Locale.getDefault();

	private String bundleName;
	/**
	 * Null until getIcon succeeds; a failed load leaves it null, so the next call tries again.
	 */
	private Image icon;

	public
	ResourceMessages(String defaultBundleName, String titleKey, String locale) {
		this.bundleName = defaultBundleName;
		this.titleKey = titleKey;
		this.localeSetting = locale;

		if(this.localeSetting != null) {
			this.languageCode = this.localeSetting.toLowerCase();
		}
	}

	/**
	 * Turns "en-US" or "en_US" into Locale("en","US") and "de" into Locale("de"); a null setting,
	 * or one like "deu" with no separator, throws inside and falls back to the JVM default.
	 */
	private Locale parseLocale(String localeSetting) {
		try {
			String loc = localeSetting.replace('-', '_');
			Locale rc;
			if (loc != null && loc.length() > 2) {
				StringTokenizer st = new StringTokenizer(loc, "_");
				String lang = st.nextToken();
				String country = st.nextToken();
				rc = new Locale(lang, country);
			}
			else {
				rc = new Locale(loc);
			}
			
			return rc;
		}
		catch (Exception oops) {
			return Locale.getDefault();
		}
	}

	/**
	 * Dump sorted bundle to one string for debugging.
	 */
	private static String dumpBundle(ResourceBundle bundle) {
		/* sort the keys in a vector */
		Enumeration bundleKeys = bundle.getKeys();
		Vector keys = new Vector();
		String newline = System.getProperty("line.separator", "\n");
		/* put loaded keys in vector */
		while (bundleKeys.hasMoreElements()) {
			keys.addElement(bundleKeys.nextElement());
		}

		// Bubble sort in string order: each outer pass moves the largest remaining key to index
		// i+1; with fewer than two keys lim is negative and nothing is compared.
		int lim = keys.size() -2;
		for (int i = lim; i >= 0; i--) {
			for (int j = 0; j <= i; j++) {
				String k1 = keys.elementAt(j).toString();
				String k2 = keys.elementAt(j+1).toString();
				if (k1.compareTo(k2) > 0) {
					keys.setElementAt(k2, j);
					keys.setElementAt(k1, j+1);
				}
			}
		}

		/* dump keys+values */
		Enumeration sortedKeys = keys.elements();
		String key = null;
		StringBuilder sb = new StringBuilder();
		try {
			while (sortedKeys.hasMoreElements()) {
				key = sortedKeys.nextElement().toString();
				Object value = bundle.getObject(key);
				sb.append(key)
					.append(": ")
					.append(value)
					.append(newline)
					.append("   ");
			}
		}
		catch (MissingResourceException mre) {
			sb.append("<<error processing bundle :"
				+ mre
				+ ">>");
		}

		return sb.toString();
	}

	/**
	 * Returns the key's message from the language-mapped bundle, formatted when args are given, or
	 * null when the name is null, the bundle won't load or the key is absent.
	 */
	private String lookupMessage(String defaultBundleName,
								 String key,
								 Object[] args)
	{

		String bundleName = defaultBundleName;
		if (defaultBundleName == null) {
			return null;
		}

		/* pick the bundle for the configured language; without one the default bundle is kept */
		if (languageCode == null) {
			// no PreferredLanguage
		}
		else if (bundleName.equals(
			"com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources"))
		{
			// Only the prefix counts, so "de", "de_at" and "de-ch" all pick the German bundle; es,
			// it and pt stay on the unsuffixed bundle.
			if (languageCode.startsWith("de"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources_de";
			else if (languageCode.startsWith("es"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources";
			else if (languageCode.startsWith("fr"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources_fr";
			else if (languageCode.startsWith("it"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources";
			else if (languageCode.startsWith("pt"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources";
			else if (languageCode.startsWith("ja"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.pluginH.TccResources_ja";
			else if (languageCode.startsWith("ko"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_ko";
			else if (languageCode.startsWith("zh"))
			{
			    // Region letters sit at indexes 3 and 4: "zh_tw" yields "tw" and picks Traditional
			    // Chinese, while "zh-cn" or a bare "zh" picks Simplified Chinese.
			    if(localeSetting.length() >= 5 && (!languageCode.substring(3, 5).equals("cn")))
			        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_zh_TW";
			    else
			        bundleName = "com.lorranix.tta.client.tcc.lwplugin.plugin.TccMessages_zh_CN";
			    
			}
		}
		else {
			if (languageCode.startsWith("de"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_de";
			else if (languageCode.startsWith("es"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m";
			else if (languageCode.startsWith("fr"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_fr";
			else if (languageCode.startsWith("it"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m";
			else if (languageCode.startsWith("pt"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m";
			else if (languageCode.startsWith("ja"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_ja";
			else if (languageCode.startsWith("ko"))
				bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_ko";
			else if (languageCode.startsWith("zh"))
			{
			    if(localeSetting.length() >= 5 && (!languageCode.substring(3, 5).equals("cn")))
			        bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_zh_TW";
			    else
			        bundleName = "com.lorranix.tta.client.tcc.lwplugin.util.m_zh_CN";
			    
			}
		}

		/* If the default locale has changed, the cached bundles
		 * are dropped so they get reloaded.
		 */
		Locale defaultLocale = Locale.getDefault();
		
		// this.locale holds the value parsed by the previous lookup, so the cache is emptied
		// whenever that differs from the current JVM default.
		if (!defaultLocale.equals(this.locale)) {
			bundleCache.clear();
		}
		this.locale = defaultLocale;
		
		this.locale = parseLocale(localeSetting);
		
		ResourceBundle bundle = (ResourceBundle) bundleCache.get(bundleName);
		if (bundle == null) {
			
			try {
				bundle =
					ResourceBundle.getBundle(bundleName);
				
				if (bundle != null) {
					// log only the first time
					ClientLog.debug("Loaded bundle " + bundleName + " for locale " + locale);
					bundleCache.put(bundleName, bundle);
				}
			}
			catch (MissingResourceException mre) {
				/* ignore the failure, the caller reports a missing message */
			}
		}

		
		// Reached when getBundle threw, so each lookup of an unavailable bundle retries the load
		// and logs a warning.
		if (bundle == null) {
			ClientLog.warn("Can't load bundle " + bundleName + " for locale " + locale);
			return null;
		}

		try {
			/* bundle loaded, lookup the message */
			String message = bundle.getString(key);
			if (message == null)
				return null;
			else if (args == null)
				return message;
			else
				return MessageFormat.format(message, args);
		}
		catch (MissingResourceException mre) {
			return null;
		}
	}

	/**
	 * Return the title for this plugin
	 */
	@Override
	public final String getTitle() {
		return getMessage(titleKey);
	}

	/**
	 * Get an icon for this plugin.  Subclasses may override this
	 * to supply a different icon.
	 */
	@Override
	public Image getIcon() {

		Image rc = null;

		if (icon == null) {

			ByteArrayOutputStream baos = null;
			InputStream is = null;

			// A name without a leading slash is resolved against the package of the runtime class,
			// so a subclass in another package looks in its own images folder.
			String iconName = IMAGES_DIR + "/" + ICON_FILE_NAME;
			ClientLog.debug("Loading icon: " + iconName);

			try {
				is = this.getClass().getResourceAsStream(iconName);
				baos = new ByteArrayOutputStream();

				int b;
				// Copies the stream byte by byte until read returns -1; a missing resource gives a
				// null stream, whose NullPointerException is caught below and logged.
				while ((b = is.read()) >= 0) {
					baos.write(b);
				}

				icon =
					Toolkit.getDefaultToolkit().createImage(baos.toByteArray());
				/* we keep it in instance variable */

			}

			catch (Exception e) {
				ClientLog.warn("Caught the following while trying to load " +
								   iconName,
							   e);
			}

			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException ioe) {
					/* ignore it */
				}

				try {
					if (baos != null) {
						baos.close();
					}
				}
				catch (IOException ioe) {
					/* ignore it */
				}
			}
		}

		rc = icon;
		return rc;
	}

	@Override
	public final String getMessage(String key) {
		return getMessage(key, null);
	}

	/**
	 * Get a localized message for the given key.
	 *
	 * @param key the key to find a message for
	 * @param args the contents of positional parameters to
	 *     be inserted in locale specific formatting
	 *
	 * @return the localized version of key, or an empty string if it
	 *     can't be found
	 */
	@Override
	public final String getMessage(String key, Object[] args) {

		// The constructor's bundle wins; a key absent there is taken from m or its language
		// variant, since lookupMessage maps that name too.
		String str = lookupMessage(bundleName, key, args);
		if (str == null) {
			str = lookupMessage(BUNDLE_BASE_NAME, key, args);
		}

		if (str == null) {
			ClientLog.warn("Missing resource: "
				+ key
				+ " in bundles "
				+ bundleName
				+ " and "
				+ BUNDLE_BASE_NAME
				+ " for locale "
				+ locale);
			return "";
		}

		return str;
	}
}
