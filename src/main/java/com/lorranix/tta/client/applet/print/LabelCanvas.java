/*
 * Non-interactive grid cell on the window background. Its preferred size is exactly the text size
 * measured by TextCell, and paint draws only the text at the cell margins in the window text
 * color, with no border or mark.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Color;
import java.awt.Dimension;

class LabelCanvas extends TextCell {

    private ScrollGrid owner;

    private Color foreground;

    private Color background;

    protected LabelCanvas(ScrollGrid owner, String text) {
        super(owner, text);
        this.owner = owner;

        foreground = java.awt.SystemColor.windowText;
        background = java.awt.SystemColor.window;
        setBackground(java.awt.SystemColor.window);
    }

    public Dimension getPreferredSize() {
        return computeSize();
    }

    public void paint(java.awt.Graphics g) {
        java.awt.Insets insets = getMargins();

        g.setColor(java.awt.SystemColor.windowText);
        drawText(g, insets.left, insets.top);
    }
}
