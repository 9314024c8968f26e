/*
 * Logs the session out after a configured idle period by polling on a timer. init turns the
 * minutes parameter into milliseconds and starts a timer that ticks MAX_IDLE_CHECKS times per
 * period. A tick counts as idle unless some object at the current location is running, and enough
 * idle ticks in a row call logoutIdleSession, which cancels the timer and opens the URL from
 * buildLogoutUrl.
 */
package com.lorranix.tta.client.appletsF;

import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.SettingsStore;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;
import com.lorranix.tta.client.webtop.ObjectPanel;
import com.lorranix.tta.client.webtop.WebtopPanel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * SmartLogout: Provide automatic session logout after x minutes of idle
 * connection.
 */
public class SmartLogout extends WebtopPanel implements TimerCallback {

	private long logoutDelayMillis = 0;
	private TimerThread idleTimer = null;
	private int idleCount = 0;

	public void init() {
		super.init();

		logoutDelayMillis = AwtHelper.parseIntParam(LOGOUT_AFTER_KEY,
			readParameter(LOGOUT_AFTER_KEY),
			0);
		// The field is a long, so 15 minutes becomes 900000 ms with no int overflow; zero or a
		// negative value leaves auto-logout off.
		logoutDelayMillis *= 60000;

		if (logoutDelayMillis > 0) {
			// Ticks every delay/MAX_IDLE_CHECKS ms, so MAX_IDLE_CHECKS idle ticks in a row span
			// about the configured delay.
			idleTimer = new TimerThread(this, logoutDelayMillis/MAX_IDLE_CHECKS, true);
		}
	}
	
	public void destroy() {
		if (idleTimer != null) {
			idleTimer = idleTimer.cancel();
		}
		super.destroy();
	}
	
	public void onTimerFired(TimerThread timer) {
		if (timer == idleTimer) {
			boolean idle = true;

			ObjectPanel[] objects = webtopModel.getObjects
					(currentLocation());
			// With no connection or no object list, the tick stays idle.
			if (connection != null && objects != null) {
				for (int i = 0; i<objects.length; i++) {
					if (objects[i].isRunning()) {
						idle = false;
						break;
					}
				}

			}

			if (idle) {
				idleCount++;
				if (idleCount >= MAX_IDLE_CHECKS) {
					logoutIdleSession();
				}
			}
			else {
				// Any running object restarts the count, so only an unbroken idle stretch logs
				// out.
				idleCount = 0;
			}
		}
	}

	/**
	 * Cancels the timer first so no further ticks arrive, then sends the browser to the logout
	 * page. An exception is printed and the timer started again, so the next tick tries once more.
	 */
	private void logoutIdleSession() {
		try {
			idleTimer = idleTimer.cancel();
		
			// Returns with the timer already cancelled, so no further checks run.
			if (connection == null) return;
            URL url = buildLogoutUrl();
			connection.checkConnection();
			
			getAppletContext().showDocument(url);
		}
		catch (Exception e) {
			e.printStackTrace();
			// idleCount is not reset, so the first idle tick of the new timer retries the logout.
			if (idleTimer == null) {
				idleTimer = new TimerThread(this, logoutDelayMillis/MAX_IDLE_CHECKS, true);
			}
			return;
		}
	}

    private URL buildLogoutUrl() {
        URL url = null;
        try {
            String initialPage = SettingsStore.getString("InitialPage");
            if (initialPage == null) {
                initialPage = "index.html";
            }
            
            // Anonymous sessions go to the initial page one directory above the code base; for
            // example, code base /a/b/ gives /a/index.html.
            if (SettingsStore.getBoolean("AnonLogin")) {
                url = new URL(getCodeBase(), new StringBuffer()
                        .append("../")
                        .append(initialPage)
                        .toString());
            } else {
                url = UrlBuilder.shutdownUrl(
                        connection.getSessionInfo(), 
                        getCodeBase(), 
                        initialPage);
            }                
        } catch (MalformedURLException e) {
            // url stays null
        }
        return url;
    }
}
