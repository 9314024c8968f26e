package com.lorranix.tta.client.login;

import java.awt.Canvas;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * One line of text placed and styled by a ControlSpec: spec.width wide, as tall as its font, its
 * middle on spec.centerY, the text aligned left, centre or right.
 */
class TextLabel extends Canvas {
	private ControlSpec spec;

	TextLabel(LoginPanel panel, ControlSpec spec) {
		this.spec = spec;
		setFont(spec.font);
		setForeground(spec.foreground);
		setBackground(spec.background);
		FontMetrics fm = panel.getFontMetrics(spec.font);
		int height = fm.getHeight() + 2;
		setSize(spec.width, height);
		setLocation(spec.x, (spec.centerY > 0) ? spec.centerY - (height / 2) : 0);
	}

	public void paint(Graphics g) {
		if (spec.text == null) {
			return;
		}
		FontMetrics fm = g.getFontMetrics();
		int textWidth = fm.stringWidth(spec.text);
		int x = 0;
		if (spec.alignment == ControlSpec.ALIGN_CENTRE) {
			x = (getSize().width - textWidth) / 2;
		} else if (spec.alignment == ControlSpec.ALIGN_RIGHT) {
			x = getSize().width - textWidth;
		}
		g.drawString(spec.text, x, 1 + fm.getAscent());
	}
}
