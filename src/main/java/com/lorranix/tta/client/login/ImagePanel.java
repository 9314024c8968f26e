package com.lorranix.tta.client.login;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The login button: draws its up image, or its down image while pressed (the up image when there
 * is no down image).
 */
class ImagePanel extends Canvas {
	private Image normalImage;
	private Image pressedImage;
	private boolean pressed = false;

	public void setNormalImage(Image image) {
		normalImage = image;
		repaint();
	}

	public void setPressedImage(Image image) {
		pressedImage = image;
		repaint();
	}

	public void showPressed() {
		pressed = true;
		repaint();
	}

	public void showNormal() {
		pressed = false;
		repaint();
	}

	public void paint(Graphics g) {
		Image image = (pressed && pressedImage != null) ? pressedImage : normalImage;
		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}
}
