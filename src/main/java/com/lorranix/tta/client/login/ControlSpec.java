/*
 * Reads one control's position, width, font, colours, text and horizontal alignment from host
 * parameters whose names are the control name plus a fixed suffix, such as "NameEditX", and fills
 * in defaults where a colour or alignment is absent.
 */
package com.lorranix.tta.client.login;

import com.lorranix.tta.client.platform.AwtHelper;

import java.awt.Color;
import java.awt.Font;

class ControlSpec {
	protected int x;
	protected int centerY;
	protected int width;
	protected Font font;
	protected Color foreground;
	protected Color background;
	protected int alignment;
	protected String text;
	
	protected static final int ALIGN_LEFT = 0;
	protected static final int ALIGN_CENTRE = 1;
	protected static final int ALIGN_RIGHT = 2;
	
	protected ControlSpec(LoginHost host,
			LoginPanel panel,
			String name) {
		
		String str;
		
		String paramName = name + "X";
		String valueStr = host.getParameter(paramName);
		x = AwtHelper.parseIntParam(paramName, valueStr, 0);
		
		paramName = name + "CenterY";
		valueStr = host.getParameter(paramName);
		centerY = AwtHelper.parseIntParam(paramName, valueStr, 0);
		
		paramName = name + "Width";
		valueStr = host.getParameter(paramName);
		// Defaults to -1 so that a control whose width parameter is missing is skipped by
		// LoginPanel's create methods, which need a positive width.
		width = AwtHelper.parseIntParam(paramName, valueStr, -1);
		
		font = panel.createFont(name);
		
		paramName = name + "ForegroundColor";
		foreground = panel.getColor(paramName);
		if (foreground == null) {
			foreground = new Color(0, 0, 0);
		}
		
		paramName = name + "BackgroundColor";
		background = panel.getColor(paramName);
		if (background == null) {
			background = new Color(255, 255, 255);
		}
		
		paramName = name + "Text";
		text = host.getParameter(paramName);
		
		// A missing parameter, or any value other than centre, center or right in any letter case,
		// leaves left alignment.
		alignment = ALIGN_LEFT;
		paramName = name + "HorizontalAlignment";
		str = host.getParameter(paramName);
		if (str != null) {
			if (str.equalsIgnoreCase("centre")
				|| str.equalsIgnoreCase("center")) {
				alignment = ALIGN_CENTRE;
			}
			else if (str.equalsIgnoreCase("right")) {
				alignment = ALIGN_RIGHT;
			}
		}
	}
}
