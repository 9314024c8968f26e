/*
 * A panel takes its preferred width from ActivityBar and its height from one static value shared
 * by all instances, 16 by default.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Dimension;
import java.awt.Panel;

class SizedPanel extends Panel {
    private static int height = 16;

    public Dimension getPreferredSize() {
	return new Dimension(ActivityBar.getPreferredWidth(), height);
    }

    public static void setHeight(int newHeight) {
	height = newHeight;
    }

}
