/*
 * Draws a horizontal progress indicator: a one-pixel sunken border around a bar filled in
 * proportion to where position lies between a fixed minimum and maximum. setPosition stores a
 * value and requests a repaint. update then paints into an offscreen image sized to the component
 * and copies that image to the screen in one step. The preferred height follows the current font,
 * while the maximum width is large so layouts can stretch the bar.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

/**
* A double-buffered progress bar drawn on a Canvas.
*/

public class ProgressBar extends Canvas {
    /**
     * position always lies in [minimum, maximum]: the constructor starts it at minimum and
     * setPosition rejects anything outside that range.
     */
    private int minimum, maximum, position;
    private Color highlightColor;
    private Color shadowColor;
    private Image offscreenImage;
    private Dimension offscreenSize;

    public ProgressBar() {
        this(0, 100);
    }

    /**
     * Equal limits are accepted; paint then divides 0.0 by 0.0, and the resulting NaN casts to a
     * zero-width bar.
     */
    public ProgressBar(int minimum, int maximum) throws IllegalArgumentException {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Can't have lower limit ("
                                               +minimum+ ") of a progress bar "
                                               +"greater than the upper limit ("
                                               +maximum+ ")");
        }
        this.minimum = minimum;
        this.maximum = maximum;
        this.position = this.minimum;

        setForeground(SystemColor.activeCaption);
        setBackground(SystemColor.control);
        // When the plain highlight or shadow colour has the same RGB as the background, the
        // lighter or darker system variant is used instead, so the border still differs from the
        // background.
        highlightColor = (SystemColor.controlHighlight.getRGB() != SystemColor.control.getRGB())? SystemColor.controlHighlight:SystemColor.controlLtHighlight;
        shadowColor = (SystemColor.controlShadow.getRGB() != SystemColor.control.getRGB())? SystemColor.controlShadow:SystemColor.controlDkShadow;
    }

    /**
     * Both bounds are inclusive. An out-of-range value throws and keeps the previous position, and
     * repaint leads AWT to call update, which redraws through the buffer.
     */
    public void setPosition(int position) throws IllegalArgumentException {
        if ((minimum <= position) && (position <= maximum)) {
            this.position = position;
            repaint();
        } else {
            throw new IllegalArgumentException("Progress bar position " + position
                + "in the range [" + minimum + ", " + maximum + "]");
        }
    }

    public int getPosition() {
        return position;
    }

    /**
    * Draws the sunken outline and the filled indicator box. update()
    * calls this with the offscreen buffer's graphics.
    * @param g The graphical context into which to draw
    */
    public void paint(Graphics g) {
        Dimension size = getSize();

        int width = size.width;
        int height = size.height;

        // The filled width is scaled to the width minus the 4 pixels of border and margin: with
        // range 0..100, position 25 and width 204, the fraction 0.25 times 200 gives 50 pixels.
        int box_width = (int)(((double)(position - minimum) /
                                      (maximum - minimum)) * (double)(width - 4));
        int box_height = height - 4;

        int top = 0;
        int left = 0;
        int right = width - 1;
        int bottom = height - 1;

        // outline the progress bar
        g.setColor(shadowColor);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);

        g.setColor(highlightColor);
        g.drawLine(right, top, right, bottom);
        g.drawLine(left, bottom, right, bottom);

        // draw the indicator box
        g.setColor(getForeground());
        // The 2-pixel offset leaves room for the border plus a one-pixel gap, matching the 4
        // pixels subtracted from width and height.
        g.fillRect(2, 2, box_width, box_height);
    }

    private void ensureBuffer(Dimension size) {
        if (offscreenImage != null && offscreenSize != null && offscreenSize.equals(size)) {
            return;
        } else {
            DebugLog.logDebug("Creating new double-buffer buffer " + size);
            offscreenSize = size;
            offscreenImage = createImage(size.width, size.height);
        }
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * The width of 4 covers only the border and margin; the height is one line of the current font
     * plus the same 4 pixels.
     */
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(4, fm.getHeight() + 4);
    }

    public Dimension getMaximumSize() {
        Dimension size = getPreferredSize();
        // Extend infinitely to the right
        size.width = 65535;
        return size;
    }

    /**
    * Handles double-buffering, which invokes paint().
    * @param g The graphical context onto which the finished buffer is drawn
    */
    public void update(Graphics g) {
        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        // The image is recreated only when the component size has changed since the last update;
        // otherwise the same image is reused.
        if (offscreenImage == null || offscreenSize == null ||
            !offscreenSize.equals(size))
        {
            offscreenSize = size;
            offscreenImage = createImage(width, height);
        }
        Graphics bufferGraphics = offscreenImage.getGraphics();

        // clearRect fills the buffer with the background colour, so paint starts from a blank
        // frame rather than drawing over the previous bar.
        bufferGraphics.clearRect(0, 0, width, height);
        paint(bufferGraphics);
        // Only the buffer's Graphics is released here; the image itself is kept for the next
        // update.
        bufferGraphics.dispose();
        g.drawImage(offscreenImage, 0, 0, this);
    }
}
