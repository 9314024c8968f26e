package com.lorranix.tta.client.applet;

import com.lorranix.tta.client.bootstrap.ProxyConfig;
import com.lorranix.tta.client.proxy.ProxyContext;
import com.lorranix.tta.client.proxy.ProxyFinderApplet;

import java.awt.Color;
import java.awt.TextArea;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reports which proxy the browser would use for the document URL. Messages go to the text area and
 * are also passed to the base class.
 */
public class ProxyConfigApplet extends ProxyFinderApplet {

	private TextArea logArea;
	private Color backgroundColor = new Color(204, 204, 255);
	private String proxyList;

	/**
	 * Applet initialization. Process the optional LOG_MASK parameter.
	 */
	public void init() {
		// A missing or non-numeric LOG_MASK gives 7.
		try {
			logMask = Integer.parseInt(getParameter("LOG_MASK"));
		} catch (Exception ex) {
			logMask = 7;
		}
		setBackground(backgroundColor);
		logArea = new TextArea("", 25, 70, TextArea.SCROLLBARS_BOTH);
		logArea.setEditable(false);
		logArea.setBackground(Color.white);
		add(logArea);
		URL url = getDocumentBase();
		logArea.append("Applet parameter \"");
		logArea.append("LOG_MASK");
		logArea.append("\" bit-options:\n");
		// Lists one label per bit, so the user can choose a LOG_MASK value.
		for (int i = 0; i < ProxyContext.LOG_LABELS.length; i++) {
			logArea.append(ProxyContext.LOG_LABELS[i]);
			logArea.append("\n");
		}
		logArea.append("\n");

		if (shouldLog(1) == true) {
			log(1,
				"Trying to identify proxy server for:\n" + url.toString()
				+ "\n");
		}
		//use base class's function
		getProxyForUrl(url);
	}

	/**
	 * Splits on ";" and trims each entry. At least one element is always returned, and empty
	 * entries are kept: "a; b;" gives "a", "b", "".
	 */
	private Enumeration splitProxyList() {
		int idx = -1;
		final String DELIMITER = ";";
		int offset = 0;

		Vector vec = new Vector();
		while (true) {
			idx = proxyList.indexOf(DELIMITER, offset);
			if (idx >= 0) {
				vec.addElement(proxyList.substring(offset, idx).trim());
				offset = idx + DELIMITER.length();
			}
			if (!(idx >= 0))
				break;
		}
		vec.addElement(proxyList.substring(offset).trim());
		return vec.elements();
	}

	/**
	 * 1 to 3 get "st", "nd" and "rd". Every other value gets "th".
	 */
	private String ordinalSuffix(int i) {
		String ret = null;
		switch (i) {
			case 1:
				ret = "1st";
				break;
			case 2:
				ret = "2nd";
				break;
			case 3:
				ret = "3rd";
				break;
			default:
				ret = i + "th";
		}
		return ret;
	}

	/**
	 * Logs the candidate proxy servers reported by the browser.
	 * @param proxyServerList
	 *            the semicolon-separated list of proxy servers reported by
	 *            the current browser.
	 */
	public synchronized void SetProxy(String proxyServerList) {

		// A null list is parsed as "DIRECT" but logged as "NONE".
		proxyList = proxyServerList;

		if (proxyList == null) {
			proxyList = "DIRECT";
		}

		if (proxyServerList == null) {
			proxyServerList = "NONE";
		}
		if (shouldLog(1)) {
			log(1,
				"Candidate proxy servers: " + proxyServerList);
		}
		String type = null;
		int port = -1;
		String host = null;
		// An entry that fails to parse ends the listing there. Entries before it have already been
		// logged.
		try {
			Enumeration proxyElements = splitProxyList();
			int proxyCount = 1;

			while (proxyElements.hasMoreElements()) {
				String proxy = (String) proxyElements.nextElement();
				ProxyConfig pc = new ProxyConfig(proxy);
				port = pc.getPort();
				host = pc.getHost();
				int proxyType = pc.getType();
				String ordinal = ordinalSuffix(proxyCount);
				// type 0 is a direct connection, 1 an HTTP proxy, anything else SOCKS
				if (proxyType == 0) {
					type = "Direct";
					if (shouldLog(1)) {
						log(1, ordinal
							+ " candidate: would use '" + type
							+ "' connection.");
					}
				} else {
					if (proxyType == 1) {
						type = "Proxy";
					} else {
						type = "Socks";
					}
					if (shouldLog(1)) {
						log(1, ordinal
							+ " candidate: would use '" + type
							+ "' connection to " + host + ":" + port + ".");
					}
				}
				proxyCount++;
			}
		} catch (Exception e) {
			if (shouldLog(1)) {
				log(1,
					"Couldn't get proxy server information.");
			}
			e.printStackTrace();
		}
	}

	/**
	 * Logging routine. Each logged message is appended to the text area,
	 * pre-pended by a short text indicating the log message category, and
	 * then passed on to the base class.
	 * @param flag
	 *            the log message category
	 * @see ProxyContext#LOG_LABELS
	 * @param s
	 *            The log message to be saved.
	 */
	public void log(int flag, String s) {
		// Flags start at 1 because the label index is flag - 1. A flag outside the label table
		// logs the message without a label.
		if (shouldLog(flag) == true) {
			if (s != null) {
				try {
					logArea.append(ProxyContext.LOG_LABELS[flag - 1]);
				} catch (ArrayIndexOutOfBoundsException aioob) {
				}
				logArea.append(s);
				logArea.append("\n");
			}
			super.log(flag, s);
		}
	}
}
