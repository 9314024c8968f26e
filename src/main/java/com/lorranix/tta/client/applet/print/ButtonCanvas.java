/*
 * Draws a clickable header cell: an edged box with its text and an optional triangle mark, and it
 * notifies registered ActionListeners on each click. Mouse press and release set and clear the
 * pressed flag. Paint and both mark routines read that flag to shift drawing one pixel and to
 * darken the edges. The state value picks which mark paint draws, and getPreferredSize reserves
 * room for that mark to the right of the text. The preferred size is cached, and invalidateSize
 * drops it; TextCell calls invalidateSize whenever the text or font changes.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

class ButtonCanvas extends TextCell implements MouseListener {

    private ScrollGrid owner;

    private Vector listeners;

    /**
     * True between mouse press and release; while set, paint shifts the text and mark by one pixel
     * and uses darker edge colors.
     */
    private boolean pressed;

    /**
     * 1 draws the upward triangle and 2 the downward one; 0 or any other value draws no mark.
     */
    private int state;

    /**
     * The right border line is drawn only when the cell is at least this wide; the initial -1 lets
     * every width pass.
     */
    private int minWidth;

    /**
     * Null until getPreferredSize fills it; invalidateSize clears it again.
     */
    private java.awt.Dimension cachedPreferredSize;

    protected ButtonCanvas(ScrollGrid owner, String text) {
        super(owner, text);
        this.owner = owner;

        listeners = new Vector();
        pressed = false;
        state = 0;

        minWidth = -1;

        setBackground(java.awt.SystemColor.control);
        addMouseListener(this);
    }

    protected int getState() {
        return state;
    }

    /**
     * Repaints so the mark matches the new state at once.
     */
    protected void setState(int state) {
        this.state = state;
        repaint();
    }

    /**
     * Does not repaint; the new threshold takes effect on the next paint.
     */
    protected void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener added twice is still called only
     * once per click.
     */
    public synchronized void addActionListener(ActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Removes the first matching entry; a listener that is not registered is a no-op.
     */
    public synchronized void removeActionListener(ActionListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Clears both caches. TextCell.setText and setFont call this, so a text or font change also
     * drops the button's preferred size.
     */
    protected void invalidateSize() {
        super.invalidateSize();
        cachedPreferredSize = null;
    }

    public java.awt.Dimension getPreferredSize() {
        if (cachedPreferredSize == null) {
            java.awt.Dimension preferred = computeSize();
            // Room for the mark: the font ascent plus the header left and right insets. With a
            // measured text size of 50x16, ascent 12 and header insets of 2 on each side, markSize
            // is 16 and the result is 68x18.
            int markSize = getFontMetrics(getFont()).getAscent() + ScrollGrid.getHeaderInsets().left
                           + ScrollGrid.getHeaderInsets().right;

            cachedPreferredSize = new java.awt.Dimension(preferred.width + 2 + markSize, preferred.height + 2);
        }

        return cachedPreferredSize;
    }

    public void paint(java.awt.Graphics g) {
        java.awt.Insets insets = getMargins();

        java.awt.Dimension size = getSize();
        final int right = size.width - 1, bottom = size.height - 1;

        java.awt.SystemColor face;
        java.awt.SystemColor rim;
        int offset;
        // Pressed: text and mark move one pixel right and down, and both edge colors darken.
        if (pressed) {
            offset = 1;
            face = java.awt.SystemColor.controlShadow;
            rim = java.awt.SystemColor.controlDkShadow;
        } else {
            offset = 0;
            face = java.awt.SystemColor.controlLtHighlight;
            rim = java.awt.SystemColor.controlShadow;
        }

        g.setColor(java.awt.SystemColor.controlText);
        // Text sits one pixel inside the cell margins, and one more pixel right and down while
        // pressed.
        drawText(g, insets.left + offset + 1, insets.top + offset + 1);
        switch (state) {
            case 1 : {
                drawSunkenMark(g);
                break;
            }
            case 2 : {
                drawRaisedMark(g);
                break;
            }
            default : {
                break;
            }
        }

        // A released button gets light top and left edges and shadowed bottom and right edges; a
        // pressed one uses darker shades for both.
        g.setColor(face);
        g.drawLine(0, 0, right, 0);
        g.setColor(rim);
        g.drawLine(0, bottom, right, bottom);
        g.setColor(face);
        g.drawLine(0, 0, 0, bottom);
        if (size.width >= minWidth) {
            g.setColor(rim);
            g.drawLine(right, 0, right, bottom);
        }
    }

    /**
     * Downward triangle: the tip rests on the text baseline, and the left corner starts past the
     * measured text width plus the cell and header left insets. The side length is the ascent
     * minus the combined cell and header top and bottom insets; with ascent 12, cell insets of 1
     * and header insets of 2 at top and bottom, the side is 6. Each slanted edge is drawn twice,
     * one pixel apart, to make it two pixels wide.
     */
    private void drawRaisedMark(java.awt.Graphics g) {
        java.awt.Insets margins = getMargins();
        java.awt.Insets insets = new java.awt.Insets(margins.top + ScrollGrid.getHeaderInsets().top,
                                                     margins.left + ScrollGrid.getHeaderInsets().left, margins.bottom + ScrollGrid.getHeaderInsets().bottom,
                                                     margins.right + ScrollGrid.getHeaderInsets().right);
        int baseLine = getFontMetrics(getFont()).getAscent();
        int pressing = pressed ? 1 : 0;
        // The +1 and -1 cancel, so top is the baseline y: the cell top margin plus the ascent, one
        // lower while pressed.
        int top = 1 + margins.top + pressing + baseLine - 1;
        int left = pressing + computeSize().width + insets.left;
        int width = baseLine - (insets.top + insets.bottom);
        final java.awt.Dimension arrowSize = new java.awt.Dimension(width, width);
        final java.awt.Point arrowTip = new java.awt.Point(left + arrowSize.width / 2, top);
        final java.awt.Point arrowBase = new java.awt.Point(left, top - arrowSize.height);

        g.setColor(java.awt.SystemColor.controlShadow);
        g.drawLine(arrowBase.x, arrowBase.y, arrowTip.x, arrowTip.y);
        g.drawLine(arrowBase.x + 1, arrowBase.y, arrowTip.x + 1, arrowTip.y);
        g.setColor(java.awt.SystemColor.controlLtHighlight);
        g.drawLine(arrowTip.x, arrowTip.y, arrowBase.x + arrowSize.width - 1, arrowBase.y);
        g.drawLine(arrowTip.x + 1, arrowTip.y, arrowBase.x + arrowSize.width, arrowBase.y);
        g.setColor(java.awt.SystemColor.controlShadow);
        g.drawLine(arrowBase.x, arrowBase.y, arrowBase.x + arrowSize.width, arrowBase.y);
    }

    /**
     * Same box as drawRaisedMark, but the tip is at the top and the base lies on the baseline,
     * giving an upward triangle with a shadowed left edge and a light right edge and base.
     */
    private void drawSunkenMark(java.awt.Graphics g) {
        java.awt.Insets margins = getMargins();
        java.awt.Insets insets = new java.awt.Insets(margins.top + ScrollGrid.getHeaderInsets().top,
                                                     margins.left + ScrollGrid.getHeaderInsets().left, margins.bottom + ScrollGrid.getHeaderInsets().bottom,
                                                     margins.right + ScrollGrid.getHeaderInsets().right);
        int baseLine = getFontMetrics(getFont()).getAscent();
        int pressing = pressed ? 1 : 0;
        int top = 1 + margins.top + pressing + baseLine - 1;
        int left = pressing + computeSize().width + insets.left;
        int width = baseLine - (insets.top + insets.bottom);
        final java.awt.Dimension arrowSize = new java.awt.Dimension(width, width);
        final java.awt.Point arrowTip = new java.awt.Point(left + arrowSize.width / 2, top - arrowSize.height);
        final java.awt.Point arrowBase = new java.awt.Point(left, top);

        g.setColor(java.awt.SystemColor.controlLtHighlight);
        g.drawLine(arrowTip.x, arrowTip.y, arrowBase.x + arrowSize.width - 1, arrowBase.y);
        g.drawLine(arrowTip.x + 1, arrowTip.y, arrowBase.x + arrowSize.width, arrowBase.y);
        g.setColor(java.awt.SystemColor.controlShadow);
        g.drawLine(arrowBase.x, arrowBase.y, arrowTip.x, arrowTip.y);
        g.drawLine(arrowBase.x + 1, arrowBase.y, arrowTip.x + 1, arrowTip.y);
        g.setColor(java.awt.SystemColor.controlLtHighlight);
        g.drawLine(arrowBase.x, arrowBase.y, arrowBase.x + arrowSize.width, arrowBase.y);
    }

    // MouseListener Interface Implementation /////////////////////////////
    public void mouseClicked(java.awt.event.MouseEvent event) {
        // Each click sends one ACTION_PERFORMED event, whose action command is the cell text, to
        // the listeners in the order they were added, on the calling thread.
        java.awt.event.ActionEvent actionEvent;
        actionEvent =
            new ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, this.getText());
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements()) {
            ((ActionListener) enumeration.nextElement()).actionPerformed(actionEvent);
        }
    }

    public void mouseEntered(java.awt.event.MouseEvent event) {
    }

    public void mouseExited(java.awt.event.MouseEvent event) {
    }

    public void mousePressed(java.awt.event.MouseEvent event) {
        // The repaint redraws the cell in its pressed look right away.
        pressed = true;
        repaint();
    }

    public void mouseReleased(java.awt.event.MouseEvent event) {
        pressed = false;
        repaint();
    }
}
