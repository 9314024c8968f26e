package com.lorranix.tta.client.login;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * The hints strip: a fixed box that shows one message, or nothing after setText(null).
 */
class TextPanel extends Canvas {
	private String text;

	TextPanel(int x, int y, int width, int height, Font font, Color foreground, Color background) {
		setFont(font);
		setForeground(foreground);
		setBackground(background);
		setBounds(x, y, width, height);
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	public String getText() {
		return text;
	}

	public void paint(Graphics g) {
		if (text != null) {
			int y = (getSize().height + g.getFontMetrics().getAscent()
					- g.getFontMetrics().getDescent()) / 2;
			g.drawString(text, 2, y);
		}
	}
}
