/*
 * Builds page and image URLs from a LaunchSettings and a base URL. Most builders assemble relative
 * text in one shared StringBuffer while holding its lock. That text usually starts with the cgi
 * script plus the base URL's path, followed by a prefix, the theme and a "locale=" segment from
 * the settings, then a page and query parameters. The text is then resolved against the base URL.
 * Missing settings fall back to the defaults passed to getSetting. In the buffered builders, any
 * exception becomes a MalformedURLException carrying the text built so far.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.messages.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

/**
 * <p>Helper class that builds the URLs for the applet to load webpages
 * from the server.
 * <p>All the emitted URLs are always absolute, not relative.
 */

public class UrlBuilder {
	private static final String DOT = ".";
	private static final String SLASH = "/";
	private static final String PARENT_PATH = "../";

	/**
	 * Serves as both the buffer and the lock for every buffered builder; each clears it first, so
	 * its contents belong only to the call holding the lock.
	 */
	private static StringBuffer sharedUrlBuffer = new StringBuffer();
	private static StringBuffer sharedBuffer = new StringBuffer();

	/**
	 * Scratch argument for error messages, written only while the sharedUrlBuffer lock is held.
	 */
	private static Object[] errorArgs = new Object[1];

	public UrlBuilder() {
	}

	/**
	 * The entry page, resolved against the codebase
	 */
	public static URL entryUrl(LaunchSettings parm, URL codebase) throws MalformedURLException {
		try {
			String path = parm.getSetting(LaunchSettings.ENTRY_PAGE, "../index.html");
			return new URL(codebase, path);
		} catch (Exception ex) {
			throw new MalformedURLException(Messages.getMessage("E0_EntryURL"));
		}
	}

	/**
	 * A document resolved against the given url
	 *
	 * @param path appended after "../"
	 * @param useCgiScript if true use the cgi script
	 */
	public static URL docUrl(LaunchSettings parm, URL url, String path, boolean useCgiScript) throws MalformedURLException {
		// With the cgi script, the text is the script, the base URL's path, "../" and path, all
		// resolved against url; without it, only "../" plus path is resolved, one directory up
		// from url.
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				if (useCgiScript) {
					appendBase(parm, urlb, url);
				}
				urlb.append(PARENT_PATH);
				urlb.append(path);
				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_DocURL", errorArgs));
			}
		}
	}

	/**
	 * Returns the url for the document root, the parent of the given url.
	 */
	public static URL docRootUrl(URL url) throws MalformedURLException {
		try {
			return new URL(url, PARENT_PATH);
		}
		catch (MalformedURLException ex) {
			throw new MalformedURLException(Messages.getMessage("E0_DocRoot"));
		}
	}

	/**
	 * The login page, or the redirection url if one is set
	 *
	 * @param frame passed to the login page as the fr parameter
	 */
	public static URL loginUrl(LaunchSettings parm, URL url, String frame, boolean autoLaunch, boolean[] redirectUsed) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				// A redirectionurl setting replaces the login page, and its null default means a
				// missing one logs nothing. redirectUsed[0] reports which path was taken, so the
				// array needs at least one slot.
				String page = parm.getSetting("redirectionurl", null);
				if (page != null) {
					redirectUsed[0] = true;
					String lowerPage = page.toLowerCase();
					if (lowerPage.startsWith("http://") ||
							lowerPage.startsWith("https://") ||
							lowerPage.startsWith("ftp://") ||
							lowerPage.startsWith("file://")) {
						return new URL(page);
					} else {
						urlb.append(url);
						urlb.append(PARENT_PATH);
						urlb.append(page);
						return new URL(urlb.toString());
					}
				}

				redirectUsed[0] = false;

				// With defaults and a base path of /app/, the relative text begins
				// ../cgi-bin/ttawebtop.cgi/app/../resources/login/sco/tta/standard/locale=en-us/index.html?fr=
				// followed by the encoded frame.
				appendBase(parm, urlb, url);
				urlb.append(parm.getSetting(LaunchSettings.LOGIN_PREFIX, "../resources/login/"));
				urlb.append(parm.getSetting(LaunchSettings.THEME, "sco/tta/standard"));
				urlb.append(SLASH);
				appendLocale(parm, urlb);
				urlb.append(SLASH);
				// Auto-launch picks the kiosk page and also adds the al parameter below.
				if (autoLaunch) {
					urlb.append(parm.getSetting(LaunchSettings.LOGIN_KIOSK_PAGE, "kiosk.html"));
				} else {
					urlb.append(parm.getSetting(LaunchSettings.LOGIN_PAGE, "index.html"));
				}
				urlb.append("?fr=");
				urlb.append(TextUtil.urlEncode(frame));
				if (autoLaunch) {
					urlb.append("&al=");
					urlb.append(TextUtil.urlEncode("Yes"));
				}
				urlb.append("&");
				appendTimestamp(urlb);
				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_LoginURL", errorArgs));
			}
		}
	}

	/**
	 * The webtop page
	 *
	 * @param contxt the context number for this webtop
	 */
	public static URL webtopUrl(LaunchSettings parm, URL url, int contxt) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				appendBase(parm, urlb, url);
				appendWebtopPath(parm, urlb);

				urlb.append(parm.getSetting(LaunchSettings.WEBTOP_PAGE, "index.html"));
				urlb.append("?no=");
				urlb.append(contxt);
				urlb.append("&");
				appendTimestamp(urlb);
				urlb.append("&pg=");

				String displayFrameUrl = parm.getSetting("webtopdisplayframeurl", "right.html");

				if (displayFrameUrl.startsWith(SLASH) || displayFrameUrl.startsWith("%2f") || displayFrameUrl.startsWith("%2F")) {
					String rootUrl = docRootUrl(url).toString();
					if (rootUrl.endsWith(SLASH)) {
						rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
					}
					displayFrameUrl = URLEncoder.encode(rootUrl + displayFrameUrl);
				}
				urlb.append(displayFrameUrl);

				// The licence page also gets the locale, after an encoded "?"
			    if (displayFrameUrl.endsWith("ttalicense.cgi")) {
			    	urlb.append("%3F");
			    	appendLocale(parm, urlb);
				}

				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_WebtopURL", errorArgs));
			}
		}
	}

	/**
	 * The window tray page
	 *
	 * @param name page under the cgi script, or null or empty for the
	 * default tray page
	 * @param contxt the context number of the webtop
	 */

	public static URL trayUrl(LaunchSettings parm, URL url, String name, int contxt) throws MalformedURLException {
		return trayUrlWithOffsets(parm, url, name, contxt, -1, -1);
	}

	public static URL trayUrlWithOffsets(LaunchSettings parm, URL url, String name, int contxt, int so, int pc) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				// With no name, the path is the script, base path, webtop path and tray page; with
				// a name, it is only the cgi script followed directly by name, without the base
				// path.
				if (name == null || name.length() == 0) {
					appendBase(parm, urlb, url);
					appendWebtopPath(parm, urlb);
					urlb.append(parm.getSetting(LaunchSettings.TRAY_PAGE, "tray.html"));
				} else {
					appendCgiScript(parm, urlb);
					urlb.append(name);
				}
				urlb.append("?no=");
				urlb.append(contxt);
				urlb.append("&");
				appendTimestamp(urlb);
				// so and pc are added only when non-negative, so the -1 values from trayUrl leave
				// both out.
				if (so >= 0) {
					urlb.append("&so=");
					urlb.append(so);
				}
				if (pc >= 0) {
					urlb.append("&pc=");
					urlb.append(pc);
				}
				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_TrayURL", errorArgs));
			}
		}
	}

	public static URL appUrl(LaunchSettings parm, URL url, String path, String oid, int width, int height, String title, boolean printable) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				appendBase(parm, urlb, url);
				appendWebtopPath(parm, urlb);
				// path is appended as given, while oid and title are URL-encoded; ti appears only
				// for a non-null title, while pr is always present.
				urlb.append(path);
				urlb.append("?ob=");
				urlb.append(TextUtil.urlEncode(oid));
				urlb.append("&");
				appendTimestamp(urlb);
				urlb.append("&aw=");
				urlb.append(width);
				urlb.append("&ah=");
				urlb.append(height);
				if (title != null) {
					urlb.append("&ti=");
					urlb.append(TextUtil.urlEncode(title));
				}
				if (printable) {
					urlb.append("&pr=true");
				} else {
					urlb.append("&pr=false");
				}
				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_AppURL", errorArgs));
			}
		}
	}

	public static URL shutdownUrl(LaunchSettings parm, URL url, String package_url)
		throws MalformedURLException {
		return shutdownUrlForSession(parm, url, package_url, null);
	}

	/**
	 * The webtop shutdown page; the session's own shutdown page is used
	 * when it has one.
	 *
	 * @param package_url optional URL passed as the pg parameter
	 */
	public static URL shutdownUrlForSession(LaunchSettings parm, URL url,
		String package_url, Transport session) throws MalformedURLException {

		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			String shutdownPage = null;
			try {
				appendBase(parm, urlb, url);
				appendWebtopPath(parm, urlb);

				// A session's own shutdown page attribute takes priority; the setting and then
				// wt_shutdown.html are used only when there is no session or it has no such
				// attribute.
				if (session != null) {
					shutdownPage = session.getUserAttribute(
						LaunchSettings.WEBTOP_SHUTDOWN_PAGE);
				}

				if (shutdownPage == null) {
					shutdownPage = parm.getSetting(
						LaunchSettings.WEBTOP_SHUTDOWN_PAGE,
						"wt_shutdown.html");
				}
				urlb.append(shutdownPage);

				if (package_url != null) {
					urlb.append("?pg=");
					// The one-argument URLEncoder.encode uses the platform's default charset.
					urlb.append(URLEncoder.encode(package_url));
				}
				return new URL(url, urlb.toString());
			}
			catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(
					Messages.formatMessage("E1_ShutURL", errorArgs));
			}
		}
	}

	/**
	 * The bad version page
	 */
	public static URL badVersionUrl(LaunchSettings parm, URL url) throws MalformedURLException {
		try {
			String href = parm.getSetting(LaunchSettings.BAD_VERSION_PAGE, "../resources/login/sco/tta/boot/badversion.html");
			return new URL(url, href);
		} catch (Exception ex) {
			throw new MalformedURLException(Messages.getMessage("E0_VerURL"));
		}
	}

	/**
	 * The URL for the specified image
	 */
	public static URL iconUrl(String theme, LaunchSettings parm, URL codebase, String name, int size) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				// Unlike the other builders, there is no cgi script or base path. With defaults,
				// size 16 and name a.gif, the text is
				// ../resources/icons/sco/tta/standard/locale=en-us.size=16/a.gif, resolved against
				// codebase.
				urlb.append(parm.getSetting(LaunchSettings.ICON_PREFIX, "../resources/icons/"));
				// A non-null theme argument overrides the theme setting for this icon only.
				if (theme != null) {
					urlb.append(theme);
				} else {
					urlb.append(parm.getSetting(LaunchSettings.THEME, "sco/tta/standard"));
				}
				urlb.append(SLASH);
				appendLocale(parm, urlb);
				urlb.append(DOT);
				appendSize(urlb, size);
				urlb.append(SLASH);
				urlb.append(name);
				return new URL(codebase, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_ImageURL", errorArgs));
			}
		}
	}

	/**
	 * The error page with an optional message as the ms parameter
	 */
	public static URL errorUrl(LaunchSettings parm, URL url, String errmsg) throws MalformedURLException {
		synchronized (sharedUrlBuffer) {
			StringBuffer urlb = sharedUrlBuffer;
			urlb.setLength(0);
			try {
				appendBase(parm, urlb, url);
				appendWebtopPath(parm, urlb);
				urlb.append(parm.getSetting(LaunchSettings.WEBTOP_ERROR_PAGE, "wt_error.html"));
				// A null message leaves the page without any query string.
				if (errmsg != null) {
					urlb.append("?ms=");
					urlb.append(URLEncoder.encode(errmsg));
				}
				return new URL(url, urlb.toString());
			} catch (Exception ex) {
				errorArgs[0] = urlb.toString();
				throw new MalformedURLException(Messages.formatMessage("E1_ErrURL", errorArgs));
			}
		}
	}

	/**
	 * The value is the current Date's toString, which has one-second resolution, URL-encoded;
	 * callers supply the separating "&".
	 */
	private static void appendTimestamp(StringBuffer urlb) {
		urlb.append("ts=");
		urlb.append(TextUtil.urlEncode(new Date().toString()));
	}

	// Strips scheme and host, leaving the path of the url
	private static String pathOf(URL url) {
		String tmp = url.toString();
		int schemeEnd = tmp.indexOf("://");
		if (schemeEnd != -1) {
			int i = tmp.indexOf(SLASH, schemeEnd + 3);
			if (i != -1) {
				tmp = tmp.substring(i);
			} else {
				tmp = tmp.substring(schemeEnd + 3);
			}
		}
		return tmp;
	}

	/**
	 * Appends the raw locale setting, not the parsed Locale, so the value is whatever the server
	 * sent, or en-us when none was sent.
	 */
	private static void appendLocale(LaunchSettings parm, StringBuffer dst) {
		dst.append("locale=");
		dst.append(parm.getSetting(LaunchSettings.LOCALE, "en-us"));
	}

	private static void appendSize(StringBuffer dst, int size) {
		dst.append("size=");
		dst.append(Integer.toString(size));
	}

	/**
	 * With defaults this appends ../resources/webtops/sco/tta/standard/locale=en-us/.
	 */
	private static void appendWebtopPath(LaunchSettings parm, StringBuffer urlb) {
		urlb.append(parm.getSetting(LaunchSettings.WEBTOP_PREFIX, "../resources/webtops/"));
		urlb.append(parm.getSetting(LaunchSettings.THEME, "sco/tta/standard"));
		urlb.append(SLASH);
		appendLocale(parm, urlb);
		urlb.append(SLASH);
	}

	private static void appendCgiScript(LaunchSettings parm, StringBuffer urlb) {
		urlb.append(parm.getSetting(LaunchSettings.CGI_SCRIPT, "../cgi-bin/ttawebtop.cgi"));
	}

	private static void appendBase(LaunchSettings parm, StringBuffer urlb, URL url) {
		appendCgiScript(parm, urlb);
		urlb.append(pathOf(url));
	}
}
