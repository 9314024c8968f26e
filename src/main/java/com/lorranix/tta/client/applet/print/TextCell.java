/*
 * Base for the grid's label and button cells. It holds the text and the owning ScrollGrid, plus
 * measuring and drawing helpers that subclasses call from their own getPreferredSize and paint.
 * Subclasses extend invalidateSize to drop their own caches, and setText and setFont reach those
 * overrides through it.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Canvas;

/**
 * Canvas showing one line of text. Its size is measured from the font and cached until the font
 * or the text changes.
 */
abstract class TextCell extends Canvas {

    private ScrollGrid owner;

    private String text;

    private java.awt.Dimension cachedSize;

    protected TextCell(ScrollGrid owner, String text) {
        this.owner = owner;
        // A null text at construction becomes the empty string.
        this.text = (text == null) ? "" : text;
    }

    protected String getText() {
        return text;
    }

    protected void setText(String text) {
        this.text = text;
        invalidateSize();
        repaint();
    }

    /**
     * After clearing this cell's size, it asks the owning grid to invalidate its sizes too, since
     * the cell's measured size may have changed.
     */
    public synchronized void setFont(java.awt.Font font) {
        super.setFont(font);
        invalidateSize();
        owner.invalidateSizes();
    }

    protected void invalidateSize() {
        cachedSize = null;
    }

    /**
     * Throws NullPointerException when no font is set on the cell or inherited from a container.
     */
    protected java.awt.Dimension computeSize() {
        if (cachedSize == null) {
            java.awt.Font font = getFont();
            if (font == null) {
                throw new NullPointerException("Null font!");
            }
            java.awt.FontMetrics metrics = getFontMetrics(font);
            // The string width plus the left and right cell insets, and the font height plus the
            // top and bottom insets. For example, text 40 pixels wide, font height 14 and insets
            // of 2 at left and right and 1 at top and bottom give 44x16.
            int width = metrics.stringWidth(text) + ScrollGrid.getCellInsets().left + ScrollGrid.getCellInsets().right;
            int height = metrics.getHeight() + ScrollGrid.getCellInsets().top + ScrollGrid.getCellInsets().bottom;
            cachedSize = new java.awt.Dimension(width, height);
        }
        return cachedSize;
    }

    protected final java.awt.Insets getMargins() {
        return ScrollGrid.getCellInsets();
    }

    protected final void drawText(java.awt.Graphics g, int left, int top) {
        java.awt.FontMetrics metrics = getFontMetrics(getFont());
        // drawString takes the baseline, so the ascent is added to place the text's top at the
        // given y.
        g.drawString(getText(), left, top + metrics.getAscent());
    }

    public String toString() {
        return getText();
    }
}
