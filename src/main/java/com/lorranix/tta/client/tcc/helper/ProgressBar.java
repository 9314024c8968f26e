/*
 * Draws a horizontal progress bar on an AWT canvas: a two-tone one-pixel border around a filled
 * region whose width is proportional to the value's position between minimum and maximum. setValue
 * checks the range and asks for a repaint. update paints into an off-screen image sized to the
 * component and copies that image to the screen in one step, rather than letting the default
 * update clear the visible area first.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.applet.util.Log;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;

public class ProgressBar extends Canvas {
	private int minimum, maximum, value;
	private Color lightColor, shadowColor;
	private Image buffer;
	private Dimension bufferSize;

	/** Creates a new progress bar with a minimum of zero and a maximum of 100 */
	public ProgressBar() {
		this(0, 100);
	}

	/**
	 * Constructs a ProgressBar with peak value high.
	 * @param low the lower limit of the progress bar
	 * @param high the upper limit of the progress bar
	 * @throws IllegalArgumentException if low is greater than high
	 */
	public ProgressBar(int low, int high) throws IllegalArgumentException {
		if (low > high) {
			throw new IllegalArgumentException(
				"Can't have lower limit ("+low+") "+
				"of a progress bar "+
				"greater than the upper limit ("+high+")"
			);
		}
		minimum = low;
		maximum = high;
		value = minimum;

		setForeground(SystemColor.activeCaption);
		setBackground(SystemColor.control);

		// When controlHighlight equals the background, the lighter variant is used so that the
		// bottom and right edges stay visible; the shadow colour below follows the same rule.
		lightColor = SystemColor.controlHighlight.getRGB() == SystemColor.control.getRGB() ?
				SystemColor.controlLtHighlight :
				SystemColor.controlHighlight;

		shadowColor = SystemColor.controlShadow.getRGB() == SystemColor.control.getRGB() ?
				SystemColor.controlDkShadow :
				SystemColor.controlShadow;
	}

	/**
	 * Values outside [minimum, maximum] throw and leave the current value unchanged.
	 */
	public void setValue(int value) throws IllegalArgumentException {
		if (minimum <= value && value <= maximum) {
			this.value = value;
			repaint();
		} else {
			throw new IllegalArgumentException("Progress bar position "+value+"in the range ["+minimum+", "+maximum+"]");
		}
	}

	public int getValue() {return value;}

	/* {@inheritDoc} */
	public void paint(Graphics g) {
		Dimension d = getSize();
		int width = d.width;
		int height = d.height;
		// The fraction is computed in double and scaled to the inner width, which is the full
		// width minus a two-pixel margin on each side; for example, a minimum of 0, a maximum of
		// 100, a value of 25 and a width of 104 give 0.25 * 100 = 25 pixels.
		int x = (int)(((double)(value-minimum)/(maximum-minimum))*(width-4));
		int y = height-4;
		int left = 0, right = width-1, top = 0, bottom = height-1;

		// Shadow is drawn on the top and left and light on the right and bottom, which gives a
		// sunken look.
		g.setColor(shadowColor);
		g.drawLine(left, top, right, top);
		g.drawLine(left, top, left, bottom);
		g.setColor(lightColor);
		g.drawLine(right, top, right, bottom);
		g.drawLine(left, bottom, right, bottom);

		g.setColor(getForeground());
		// The fill starts at (2,2) inside the border and is height-4 tall, which leaves a
		// one-pixel gap inside the frame.
		g.fillRect(2, 2, x, y);
	}

	/**
	 * Recreates the off-screen image only when none exists or the requested size differs from the
	 * size it was made for.
	 */
	private void ensureBuffer(Dimension d) {
		if (buffer != null && bufferSize != null && bufferSize.equals(d)) { return; }
		Log.debug("Creating new double-buffer buffer "+d);
		bufferSize = d;
		buffer = createImage(d.width, d.height);
	}

	/* {@inheritDoc} */
	public Dimension getMinimumSize() { return getPreferredSize(); }

	/* {@inheritDoc} */
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		// The width of 4 covers only the border margins; the height is one line of the current
		// font plus the same margins.
		return new Dimension(4, fm.getHeight()+4);
	}

	/* {@inheritDoc} */
	public Dimension getMaximumSize() {
		Dimension ret = getPreferredSize();
		// The large maximum width lets layouts stretch the bar horizontally while its height stays
		// fixed.
		ret.width = 65535;
		return ret;
	}

	/* {@inheritDoc} */
	public void update (Graphics g) {
		Dimension d = getSize();
		int width = d.width;
		int height = d.height;

		if (buffer == null || bufferSize == null || !bufferSize.equals(d)) {
			bufferSize = d;
			buffer = createImage(width, height);
		}
		Graphics bg = buffer.getGraphics();
		// Clearing with the background colour first stops a longer fill from an earlier, higher
		// value from remaining.
		bg.clearRect(0, 0, width, height);
		paint(bg);
		bg.dispose();

		g.drawImage(buffer, 0, 0, this);
	}
}
