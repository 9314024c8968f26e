/*
 * Collects what the server sends back in a negotiation reply. load copies three numbers and three
 * strings out of the decoded parameters and, when the protocol version is above 1, stores each
 * feature as a lower-cased name with a string value. Settings can also be added through put.
 * getSetting reads them back and logs a warning whenever a caller's non-null default stands in for
 * a missing name. A "locale" entry arriving by either path is parsed and, if it differs from the
 * current one, made the JVM default. The constructor runs reset, and the getters at the end
 * interpret particular named settings by exact string match.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.asad.AsadNegotiateParamResponse;
import com.lorranix.tta.asad.Feature;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.messages.Messages;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds the version numbers, server strings and named settings from a negotiation response; the
 * versions stay -1 until load runs.
 */
public class LaunchSettings {
	/**
	 * Setting names as looked up in properties; load lower-cases incoming feature names, so these
	 * lower-case keys match features whatever case the server used.
	 */
	public static final String BAD_VERSION_PAGE = "bad version page";
	public static final String CAPABILITIES = "capabilities";
	public static final String CGI_SCRIPT = "cgi script";
	public static final String DISPLAY_NAME = "display name";
	public static final String ENTRY_PAGE = "entry page";
	public static final String ICON_PREFIX = "icon prefix";
	public static final String ICON_SIZE = "icon size";
	public static final String LOCALE = "locale";
	public static final String LOGIN_PAGE = "login page";
	public static final String LOGIN_KIOSK_PAGE = "login kiosk page";
	public static final String LOGIN_PREFIX = "login prefix";
	public static final String SUGGESTED_CONTEXT = "suggested context";
	public static final String THEME = "theme";
	public static final String TRAY_PAGE = "tray page";
	public static final String URL_CAPABILITIES = "url capabilities";
	public static final String USER_NAME = "user name";
	public static final String USER_TOKEN = "user token";
	public static final String WEBTOP_ERROR_PAGE = "webtop error page";
	public static final String WEBAUTH_GETTOKEN = "webauth gettoken";
	public static final String WEBTOP_PAGE = "webtop page";
	public static final String WEBTOP_PREFIX = "webtop prefix";
	public static final String WEBTOP_SHUTDOWN_PAGE = "webtop shutdown page";
	public static final String SAVE_PASSWORD_UI_INITIAL_STATE = "savepassworduiinitialstate";
	public static final String SAVE_PASSWORD_UI_ACTIVE_STATE = "savepassworduiactivestate";

	public static final String CLIENT_PORT = "client.port";
	public static final String CLIENT_HOST = "client.host";
	public static final String CLIENT_ADDRESS = "client.address";
	public static final String CLIENT_USER = "client.user";

	public static final String RECONNECTING = "reconnecting";

	/**
	 * Caps how many tokens setLocale reads; a fourth token and beyond are ignored.
	 */
	private static final int MAX_LOCALE_PARTS = 3;

	private int versionMajor;
	private int versionMinor;
	private int versionBuild;
	private String tfnPrefix;
	private String serverSoftware;
	private String serverVersion;
	/**
	 * Setting name to string value; put stores names as given while load lower-cases them, and
	 * lookups are case-sensitive.
	 */
	private Hashtable properties = new Hashtable();
	/**
	 * The locale last applied by setLocale, compared against each new value so an unchanged locale
	 * is not applied again.
	 */
	private Locale locale;
	/**
	 * Scratch array reused by every setLocale call; only the first count entries filled by the
	 * current call are read.
	 */
	private String[] localeParts = new String[MAX_LOCALE_PARTS];
	private Object[] messageArgs = new Object[2];

	public LaunchSettings() {
		reset();
	}

	public final int getMajorVersion() {
		return versionMajor;
	}

	public final int getMinorVersion() {
		return versionMinor;
	}

	public final int getBuildVersion() {
		return versionBuild;
	}

	public final String getTfnPrefix() {
		return tfnPrefix;
	}

	public final String getServerSoftware() {
		return serverSoftware;
	}

	public final String getServerVersion() {
		return serverVersion;
	}

	/**
	 * locale is re-read from the current JVM default rather than restored to an earlier value.
	 */
	public final void reset() {
		properties.clear();
		locale = Locale.getDefault();
		versionMajor = -1;
		versionMinor = -1;
		versionBuild = -1;
		tfnPrefix = null;
		serverSoftware = null;
		serverVersion = null;
	}

	public final Enumeration keys() {
		return properties.keys();
	}

	/**
	 * Hashtable rejects a null name or value with NullPointerException; a "locale" name also runs
	 * setLocale so the JVM default follows it.
	 */
	public final void put(String name, String value) {
		properties.put(name, value);
		if (LOCALE.equals(name)) {
			setLocale(value);
		}
	}

	/**
	 * The warning is logged only when a non-null default is used, so passing null for defolt asks
	 * quietly and yields null when the name is missing. For example, getSetting("theme",
	 * "sco/tta/standard") with no theme stored logs both strings and returns the default.
	 */
	public final String getSetting(String name, String defolt) {
		String result = (String) properties.get(name);
		if (result == null && defolt != null) {
			messageArgs[0] = name;
			messageArgs[1] = defolt;
			Messages.logMessage("W2_MissFeature", messageArgs);
			result = defolt;
		}
		return result;
	}

	/**
	 * Values shorter than five characters are ignored without a log. The value is split on '-' and
	 * '_': "en-us" gives Locale("en", "us"), three tokens give a three-part locale, and a single
	 * token such as "english" is logged as bad and left unapplied.
	 */
	protected final void setLocale(String value) {
		if (value != null && value.length() >= 5) {
			int count = 0;
			StringTokenizer stk = new StringTokenizer(value, "-_");
			while (count < MAX_LOCALE_PARTS && stk.hasMoreTokens()) {
				localeParts[count++] = stk.nextToken();
			}
			Locale loc;
			switch (count) {
				case 2:
					loc = new Locale(localeParts[0], localeParts[1]);
					break;
				case 3:
					loc = new Locale(localeParts[0], localeParts[1], localeParts[2]);
					break;
				default:
					messageArgs[0] = value;
					Messages.logMessage("E1_BadLocale", messageArgs);
					return;
			}
			// Only a differing locale is logged and made the JVM default; the field is updated
			// after Locale.setDefault returns, so a failure there leaves it unchanged.
			if (!locale.equals(loc)) {
				messageArgs[0] = locale.toString();
				messageArgs[1] = loc.toString();
				Messages.logMessage("I2_ChngLocale", messageArgs);
				try {
					Object encObj = null;
					// When the helper supplies a method, it is invoked with a null receiver for
					// each of two privilege names; each call's failure is ignored so setting the
					// default is still tried.
					Method encenableMethod = AwtHelper.getEnablePrivilegeMethod();
					if (encenableMethod != null) {
						try {
							encenableMethod.invoke(encObj, new Object[] {"UniversalPropertyRead"});
						} catch (Exception ex) {
						}
						try {
							encenableMethod.invoke(encObj, new Object[] {"UniversalPropertyWrite"});
						} catch (Exception ex) {
						}
					}
					Locale.setDefault(loc);
					Messages.logMessage("S2_ChngLocale", messageArgs);
					locale = loc;
				} catch (Exception ex) {
					messageArgs[0] = ex.getMessage();
					Messages.logMessage("E1_ChngLocale", messageArgs);
				}
			}
		}
	}

	/**
	 * Existing settings are not cleared first, and a later feature with the same name replaces an
	 * earlier one. Because names are lower-cased here, later lookups must use lower-case names.
	 * Features are read only when the protocol version exceeds 1.
	 */
	protected final void load(AsadMessage message) {
		AsadNegotiateParamResponse parm = new AsadNegotiateParamResponse(message.getParam());
		int AsadVer = message.getProtocolVersion();

		// The version fields come from the type, version-to-use and max-transaction-history values
		// of the decoded parameters.
		versionMajor = parm.getType();
		versionMinor = parm.getVersionToUse();
		versionBuild = parm.getMaxTransactionHistory();
		tfnPrefix = parm.getTfnPrefix().getString();
		serverSoftware = parm.getSoftware().getString();
		serverVersion = parm.getVersion().getString();
		if (AsadVer > 1) {
			Enumeration en = parm.getFeatures().getItems().elements();
			while (en.hasMoreElements()) {
				Feature feature = (Feature) en.nextElement();
				String name = feature.getName().getString().toLowerCase();
				String value = feature.getBinaryData().getString();
				properties.put(name, value);
				if (LOCALE.equals(name)) {
					setLocale(value);
				}
			}
		}

	}

	/**
	 * When to show the launch dialog; 5 if the setting is missing or not a number.
	 */
	public int getShowLaunchDialogAfter() {
		// A stored value that is not an integer, such as "soon", also gives 5 but without a
		// further warning; only a missing one logs.
		String show = getSetting("scottashowlaunchdialogafter", "5");
		try {
			return Integer.parseInt(show);
		} catch (NumberFormatException ex) {
			return 5;
		}
	}

	/**
	 * Only the exact lower-case word gives true; any other stored value, such as "Shown", gives
	 * false, and a missing setting uses the default shown.
	 */
	public final boolean isLaunchDetailsInitiallyShown() {
		return getSetting("scottalaunchdetailsinitialstate", "hidden")
			.equals("shown");
	}

	/**
	 * True when the setting is missing, because the default is the very word compared against; the
	 * same holds for the getters below.
	 */
	public boolean isLaunchDetailsActive() {
		return getSetting("scottalaunchdetailsactivestate", "enabled")
			.equals("enabled");
	}

	public boolean isLaunchDetailsShowOnError() {
		return getSetting("scottalaunchdetailsshowonerror", "true")
			.equals("true");
	}

	public boolean isSavePasswordUiInitiallyChecked() {
		return getSetting(SAVE_PASSWORD_UI_INITIAL_STATE, "checked")
			.equals("checked");
	}

	public boolean isSavePasswordUiActive() {
		return getSetting(SAVE_PASSWORD_UI_ACTIVE_STATE, "enabled")
			.equals("enabled");
	}
}
