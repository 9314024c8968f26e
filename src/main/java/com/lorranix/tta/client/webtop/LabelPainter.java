/*
 * Measures a text label against a rectangle using AWT font metrics and, when asked, draws it.
 * layoutText draws on one line when the text fits the bounds width; otherwise it wraps, picking
 * each line end through findBreakPosition, which falls back from line to word to character breaks,
 * and drawLine paints each piece. Alignment flags choose left or centred placement and the
 * vertical offset. The returned size is the widest line and the line count times line height plus
 * 4 pixels.
 */
package com.lorranix.tta.client.webtop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.BreakIterator;

import com.lorranix.tta.client.platform.AwtHelper;

public class LabelPainter {
	protected Font font;
	/**
	 * Bit flags combined with |; the default is left and bottom.
	 */
	protected int alignment = FLAG_LEFT | FLAG_BOTTOM;
	private Color color;
	
	public static final int FLAG_LEFT   = 1;
	public static final int FLAG_RIGHT  = 2;
	public static final int FLAG_TOP    = 4;
	public static final int FLAG_BOTTOM = 8;

	public LabelPainter() {
		font  = new Font(AwtHelper.resolveFontName("Helvetica"), Font.PLAIN, 12);
		color = Color.black;
	}

	public final void setAlignment(int flags) {
		alignment = flags;
	}

	public final void setFont(Font f) {
		font = f;
	}

	public final Font getFont() {
		return font;
	}

	public final Color setColor(Color c) {
		Color oldColor = color;
		color = c;
		return oldColor;
	}

	public Dimension layoutText(String text, Graphics g, Rectangle bounds, boolean paint) {
		int width = 0;
		int height = 0;
		int numberOfLines = 0;

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		FontMetrics metrics = toolkit.getFontMetrics(font);
		int lineHeight = metrics.getAscent() + metrics.getDescent();

		// null text gives a zero size without drawing.
		if (text == null) {
			return new Dimension();
		}

		int strWidth = metrics.stringWidth(text);

		int useX = bounds.x;
		int useY = bounds.y;
		int minX = bounds.width;

		if (g != null) {
			g.setColor(color);
			g.setFont(font);
		}

		// With FLAG_BOTTOM a non-painting pass first measures the wrapped height, and the start y
		// shifts by half the leftover. Example: bounds height 40, line height 14, measured height
		// 32 and descent 3 give (40-4+14-32)/2-3 = 6.
		if (strWidth > minX) {
			if (paint && ((alignment & FLAG_BOTTOM) != 0)) {
				Dimension d = layoutText(text, g, bounds, false);
				useY += (bounds.height - 4 + lineHeight - d.height) / 2 - metrics.getDescent();
			}

			BreakIterator breakIterator;
			breakIterator = BreakIterator.getLineInstance();
			// Each pass cuts the longest fitting prefix; when no break fits, the rest of the text
			// becomes one overlong line.
			while (text.length() > 0) {
				int breakPosition = findBreakPosition(breakIterator, text, metrics, minX, 0);
				String currentLine;
				if (breakPosition != -1) {
					currentLine = text.substring(0, breakPosition);
					text = text.substring(breakPosition);
				} else {
					currentLine = text;
					text="";
				}
				// Trimmed so spaces left at a break neither widen the line nor shift its drawing.
				currentLine = currentLine.trim();
				numberOfLines++;

				int lineWidth = metrics.stringWidth(currentLine);
				if (lineWidth > width) {
					width = lineWidth;
				}

				if (paint && g != null) {
					drawLine(g, currentLine, useX, useY + (numberOfLines-1)*lineHeight, minX, lineHeight, alignment);
				}
			}
		} else {
			width = strWidth;
			numberOfLines = 1;
			if (paint && g != null) {
				try {
					int y = useY + lineHeight - metrics.getDescent();
					int x = useX;
					
					// Without FLAG_LEFT the line is centred horizontally; without FLAG_TOP it is
					// centred vertically in the bounds.
					if ((alignment & FLAG_LEFT) == 0) {
						x += (minX - strWidth) / 2;
					}
					
					if ((alignment & FLAG_TOP) == 0) {
						y = useY + (bounds.height + lineHeight) / 2 - metrics.getDescent();
					}
					
					g.drawString(text, x, y);
				} catch (Exception e) {}
			}
		}

		height = numberOfLines * lineHeight + 4;

		return new Dimension(width, height);
	}

	// Falls back from line breaks to word breaks to character breaks when nothing fits.
	private int findBreakPosition(BreakIterator breakIterator,
	                              String text, FontMetrics metrics, int minX, int type) {

		// type counts fallbacks: 0 switches to word breaks, 1 to character breaks, and beyond that
		// the result stays -1.
		int breakPosition = findLastFit(breakIterator, text, metrics, minX);

		if (breakPosition == -1) {
			switch (type) {
				case 0:
					breakIterator = BreakIterator.getWordInstance();
					break;
				case 1:
					breakIterator = BreakIterator.getCharacterInstance();
					break;
				default:
					breakIterator = null;
			}
			if (breakIterator != null) {
				breakIterator.setText(text);
				type++;
				breakPosition = findBreakPosition(breakIterator, text, metrics, minX, type);
			}
		} else {
			return breakPosition;
		}

		return breakPosition;
	}
	
	/**
	 * Starts at the end of the text and steps back one boundary at a time until the trimmed prefix
	 * fits minX; returns -1 when nothing fits or only the empty prefix (offset 0) does, so the
	 * caller never cuts an empty line.
	 */
	private int findLastFit(BreakIterator breakIterator, String text, FontMetrics metrics, int minX) {

		int currentOffset;
		int beginCurrentPosition = 0;
		int lineWidth;

		breakIterator.setText(text);
		currentOffset = breakIterator.last();
		do {
			String currentLine = text.substring(beginCurrentPosition, currentOffset);
			currentLine = currentLine.trim();
			lineWidth = metrics.stringWidth(currentLine);
			if (lineWidth > minX) {
				currentOffset = breakIterator.previous();
			}
		} while (lineWidth > minX && currentOffset != -1);
	
		if (lineWidth > minX || currentOffset == 0) {
			currentOffset = -1;
		}
		
		return currentOffset;
	}

	/**
	 * y is the top of the line slot; the text is centred vertically within height and, unless
	 * FLAG_LEFT is set, horizontally within width.
	 */
	private final void drawLine(Graphics g, String text, int x, int y, int width, int height, int flags) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		FontMetrics metrics = toolkit.getFontMetrics(font);

		int lineHeight = metrics.getAscent() + metrics.getDescent();
		int strWidth = metrics.stringWidth(text);
		
		if ((flags & FLAG_LEFT) != 0) {
			g.drawString(text, x, y + (height + lineHeight)/2 - metrics.getDescent());
		} else {
			g.drawString(text, x+(width-strWidth)/2, y + (height + lineHeight)/2 - metrics.getDescent());
		}
	}
}
