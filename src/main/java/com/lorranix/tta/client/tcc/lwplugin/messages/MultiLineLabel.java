package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A multi-line string label.
 */
public class MultiLineLabel
	extends Canvas {
	/** The text displayed by this MultiLineLabel */
	private String text;

	/** Each individual line of displayed text */
	private String[] lines;

	/**
	 * Constructs an empty multi-line label.
	 */
	public MultiLineLabel() {
		this.text = "";
		this.lines = new String[0];
	}

	/**
	 * Constructs a MultiLineLabel containing the given text,
	 * which is split across multiple lines separated by
	 * the special character <code>'\n'</code>
	 */
	public MultiLineLabel(String text) {
		// Unlike setText, this keeps a null text, so getText returns null and splitLines yields no
		// lines.
		this.text = text;
		splitLines();
	}

	/**
	 * Sets the text displayed by this label.
	 */
	public void setText(String text) {
		// Null becomes empty, so getText never returns null after this call.
		this.text = text != null ? text : "";
		splitLines();
		repaint();
	}

	/**
	 * Returns the current displayed text,
	 * with lines separated in the usual
	 * Java way by the character <code>'\n'</code>.
	 */
	public final String getText() {
		return this.text;
	}

	/**
	 * Loop over the text string looking for newlines
	 * and treat the results as the different labels.
	 */
	private void splitLines() {
		if (text == null) {
			lines = new String[0];
			return;
		}

		// Build linesList, a temporary Vector of String objects,
		// representing each of the lines in the Label
		Vector linesList = new Vector();
		int length = text.length();
		int start = 0;
		int index;
		int linesCount = 0;
		for (index = 0; index < length; index++) {
			if (text.charAt(index) == '\n') {
				// Got a \n, split off a substring.
				linesList.addElement(text.substring(start, index));
				linesCount++;
				start = index + 1;
			}
		}

		// Split off the final substring.
		linesList.addElement(text.substring(start, index));
		// The trailing segment is always counted, so "" gives one empty line and "a\nb\n" gives
		// "a", "b" and "".
		linesCount++;

		// Copy the result into an array called lines
		lines = new String[linesCount];
		linesList.copyInto(lines);
	}

	/**
	 * Renders this label.
	 */
	public void paint(Graphics g) {
		int numLines = lines.length;
		FontMetrics fm = getFontMetrics(getFont());
		int lineHeight = fm.getHeight();
		int ascent = fm.getAscent();
		for (int i = 0; i < numLines; i++) {
			// Each line's baseline is i * lineHeight + ascent. With height 15 and ascent 12, the
			// third line is drawn at y = 42.
			g.drawString(lines[i], 0, i * lineHeight + ascent);
		}
	}

	/**
	 * Returns the minimum size needed to display
	 * the MultiLineLabel text string.
	 */
	public Dimension getMinimumSize() {
		// Minimum, preferred and maximum are all equal, so layouts keep the label at exactly its
		// text size.
		return getPreferredSize();
	}

	/**
	 * Returns the preferred size needed to display
	 * the MultiLineLabel text string.
	 */
	public Dimension getPreferredSize() {
		int numLines = lines.length;
		FontMetrics fm = getFontMetrics(getFont());
		int lineWidth = 0;
		// Height is the font height times the line count, and width is that of the widest line.
		int height = fm.getHeight() * numLines;
		for (int i = 0; i < numLines; i++) {
			int width = fm.stringWidth(lines[i]);
			if (width > lineWidth) {
				lineWidth = width;
			}
		}
		return new Dimension(lineWidth, height);
	}

	/**
	 * Returns the maximum size, which is the same as
	 * the preferred size.
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

}
