/*
 * Exposes chosen ObjectPanel operations, some under other names: getAppName returns the common
 * name, getIconName the tooltip, and getStatusLineInfo the display name.
 */
package com.lorranix.tta.client.appletsF;

public class WebtopObject extends com.lorranix.tta.client.webtop.ObjectPanel  {
	
	public boolean doLaunch(boolean dragDrop, boolean keepFocus, boolean newWindow) {
		return super.doLaunch(dragDrop, keepFocus, newWindow);
	}

	public boolean doLaunch(boolean dragDrop, boolean keepFocus) {
		return super.doLaunch(dragDrop, keepFocus);
	}
	
	/**
	 * Same as the three-argument form with every flag false.
	 */
	public boolean doLaunch() {
		return super.doLaunch(false, false, false);
	}
	
	public String getAppName() {
		return super.getCommonName();
	}
	
	public String getIconName() {
		return super.getTooltip();
	}
	
	public String getObjectName() {
		return super.getObjectName();
	}

	public String getStatusLineInfo() {
		return super.getDisplayName();
	}
	
	public boolean isRunning() {
		return super.isRunning();
	}	
}
