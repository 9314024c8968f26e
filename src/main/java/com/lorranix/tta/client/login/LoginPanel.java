/*
 * Builds a login form from host parameters: initialize loads the title and main images through the
 * host's media tracker, then creates labels, name and password fields, an image button and a hints
 * bar at absolute positions. Each control is created only when its parameters allow it, so any of
 * these fields can stay null, and every method that touches one checks for null first. Pressing
 * Enter, or releasing the mouse over the pressed button, calls submit, which hands off to
 * host.onSubmit. The host then reads getUserName and getPassword and drives the button look and
 * hint text through setBusy, clearBusy, setHint and focusPassword.
 */
package com.lorranix.tta.client.login;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;

public class LoginPanel extends Panel
		implements KeyListener, MouseListener {
	private LoginHost host;
	private Image titleImage;
	private Image mainImage;
	private int mainImageY;
	/**
	 * Becomes true once the images have loaded with no tracker error, or when there is nothing to
	 * load or no tracker; until then paint and drawImages draw no images and initialize retries
	 * the loading.
	 */
	private boolean loaded = false;
	private TextLabel titleLabel;
	private TextLabel nameCaption;
	private TextField nameEdit;
	private TextLabel passwordCaption;

	private TextField passwordEdit;
	private ImagePanel loginButton;
	private TextPanel hintsLabel;
	/**
	 * Set by setBusy and cleared by clearBusy; while true the login button stays drawn pressed on
	 * mouse entry and release.
	 */
	private boolean busy = false;
	/**
	 * Reused argument array for the E1_Image message, whose only argument is the failing image
	 * name.
	 */
	private Object[] messageArgs = new Object[1];
	/**
	 * True from a press on the login button until the next mouse release; mouseReleased submits
	 * only when it is set.
	 */
	private boolean pressed = false;
	
	/**
	 * A null layout means no layout manager moves the children; each create method sets size and
	 * location itself.
	 */
	public LoginPanel(LoginHost host) {
		this.host = host;
		setLayout(null);
	}
	
	public void clearFields() {
		if (nameEdit != null) {
			nameEdit.setText("");
		}
		if (passwordEdit != null) {
			passwordEdit.setText("");
		}
	}

	/**
	 * Returns false, after showing the E0_Images hint, when image loading fails; the controls are
	 * created only once loading has succeeded.
	 */
	public boolean initialize() {		
		if (!loaded) {
			repaint();
			// The hints bar is created before loading so that setHint calls, such as the error
			// hint below, have a target; its position comes from the panel's current size.
			hintsLabel = createHints("Hints");
			if (hintsLabel != null) {
				hintsLabel.addMouseListener(this);
			}
			
			// When AwtHelper supplies a method, it is invoked with a null target and the argument
			// "UniversalConnect"; any exception is ignored and loading goes on.
			Method m = AwtHelper.getEnablePrivilegeMethod();
			if (m!=null) {
				try {
					m.invoke(null,new Object[] {"UniversalConnect"});
				}
				catch (Exception e) {
					/* ignore */
				}
			}

			// Load images
			String imageName = host.getParameter("TitleImage");
			if (imageName != null) {
				titleImage = host.loadImage(imageName);
			}
			imageName = host.getParameter("MainImage");
			if (imageName != null) {
				mainImage = host.loadImage(imageName);
			}
			// With neither image named, or neither returned by the host, loading counts as done.
			if ((titleImage == null) && (mainImage == null)) {
				loaded = true;		// nothing to load
			} else {
				MediaTracker tracker = host.getMediaTracker();
				// Without a tracker the images are not waited on and are treated as loaded.
				if (tracker == null) {
					loaded = true;
				}
				else {
					try {
						if (titleImage != null) {
							tracker.addImage(titleImage, 0);
						}
						if (mainImage != null) {
							tracker.addImage(mainImage, 1);
						}
						// Both images are registered under ids 0 and 1, and waitForAll blocks
						// until all have finished; an interrupt ends the wait early, and loaded
						// then depends only on the errors seen so far.
						tracker.waitForAll();
					}
					catch (InterruptedException ex) {
						/* ignore interrupted */
					}
					loaded = !tracker.isErrorAny();
				}
			}
			if (!loaded) {
				setHint(Messages.getMessage("E0_Images"));
				return false;
			}
		}
		
		String paramName = "MainImageY";
		String valueStr = host.getParameter(paramName);
		// Vertical offset of the main image below the top inset, default 0, used by drawImages.
		mainImageY = AwtHelper.parseIntParam(paramName, valueStr, 0);
	
		// Create fields.
		titleLabel = createLabel("Title");
		nameCaption = createLabel("NameCaption");
		nameEdit = createTextField("NameEdit", true);
		passwordCaption = createLabel("PasswordCaption");
		passwordEdit = createTextField("PasswordEdit", false);
		loginButton = createButton("LoginButton");
		// Focus goes to the password field when a name is already present, for example from a
		// NameEditText parameter, and otherwise to the name field.
		if ((getUserName().length() > 0) && (passwordEdit != null)) {
			passwordEdit.requestFocus();
		} else if (nameEdit != null) {
			nameEdit.requestFocus();
		}
		return true;
	}

	/**
	 * Returns an empty string rather than null when the field is missing, so callers such as
	 * initialize can take its length directly.
	 */
	public String getUserName() {
		if ((nameEdit != null) && (nameEdit.getText() != null)) {
			return nameEdit.getText();
		}
		else return new String();
	}

	/**
	 * Unlike getUserName, returns null when the password field was not created.
	 */
	public String getPassword() {
		if (passwordEdit != null) {
			return passwordEdit.getText();
		}
		else {
			return null;
		}
	}

	private void drawImages(Graphics g) {
		if (!loaded) {
			return;
		}
		if (titleImage != null) {
			// Each image is centred horizontally: for a 400-pixel-wide panel and a 100-pixel
			// image, x is (400 - 100) / 2 = 150; the title sits at the top inset and the main
			// image mainImageY pixels lower.
			g.drawImage(titleImage,
				(getSize().width - titleImage.getWidth(this)) / 2,
				getInsets().top, null);
		}
		if (mainImage != null) {
			g.drawImage(mainImage,
				(getSize().width - mainImage.getWidth(this)) / 2,
				getInsets().top + mainImageY, null);
		}
	}

	public void paint(Graphics g) {
		if (loaded) {
			// Only the clip area is cleared before the images are redrawn; paintComponents runs
			// afterwards so the child controls stay on top.
			Rectangle rect = g.getClipBounds();
			g.clearRect(rect.x, rect.y, rect.width, rect.height);
			drawImages(g);
		}
		else {
			// Before loading finishes, the hints bar shows the I0_Images message instead of
			// images.
			setHint(Messages.getMessage("I0_Images"));
		}
		// redraw each of the components
	 	paintComponents(g);
	}

	public void keyPressed(KeyEvent e) {		
		int keyCode = e.getKeyCode();
		
		// Any key press clears the current hint.
		setHint("");
		if (keyCode == KeyEvent.VK_ENTER) {
			// Check the name and password values before connecting:
			String userName = (nameEdit != null)?nameEdit.getText() : null;
			String password = (passwordEdit != null)?passwordEdit.getText() : null;
			// Enter with an empty name moves focus to the name field; with a name but no password,
			// pressed in the name field, it moves to the password field; in any other case it
			// submits, so Enter in the password field submits even with an empty password.
			if (userName == null || userName.length() == 0) {
				// no user name yet: move focus to the name field
				if (nameEdit != null) {
					nameEdit.requestFocus();
				} else {
					return;
				}
			} else if (e.getSource() == nameEdit
						&& (password == null || password.length() == 0)
						&& passwordEdit != null) {
				// no password yet: move focus to the password field
				passwordEdit.requestFocus();
				return;
			} else {
				submit();
			}
		}
	}
	
	public void keyReleased(KeyEvent e) {
		// no action
	}

	public void keyTyped(KeyEvent e) {
		// no action
	}

	public void mouseClicked(MouseEvent e) {
		// no action
	}

	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == loginButton) {
			// Re-entering the button while a press is still held, or while the host is busy, keeps
			// it drawn pressed.
			if (busy || pressed) {
				// mouse down waiting for connect or mouse up
				// keeping button down
				loginButton.showPressed();
			}
			else {
				loginButton.showNormal();
			}
		}
	}

	public void mouseExited(MouseEvent e) {
		if (e.getSource() == loginButton) {
			// Leaving the button always draws it normal, even mid-press; mouseEntered restores the
			// pressed look on return.
			loginButton.showNormal();
		}
	}

	public void mousePressed(MouseEvent e) {
		if (e.getSource() == loginButton) {
			pressed = true;
			loginButton.showPressed();
		}
		else if (e.getSource() == hintsLabel) {
			// clear hints label
			hintsLabel.setText(null);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.getSource() == loginButton) {
			// Submits only when the press began on the button and the release point is still
			// inside it, so dragging off before releasing cancels.
			if (pressed && loginButton.contains(e.getPoint())) {
				submit();
			}
			if (!busy) {
				loginButton.showNormal();
			}
		}
		// Reset on every release, whatever its source.
		pressed = false;
	}

	private void submit() {
		// Without a login button nothing is submitted, even from the Enter key.
		if (loginButton != null) {
			loginButton.showPressed();
			host.onSubmit();
		}
	}

	TextField createTextField(String controlName, boolean echoText) {
		// Returns null when the control's width parameter is missing or not positive.
		ControlSpec spec = new ControlSpec(host, this, controlName);
		TextField field = null;
		// Only create controls with a positive width.
		if (spec.width > 0) {
			int adjustedY = 0;
			// The 24-column size only feeds the preferred height used below; the width is then set
			// from spec.width.
			field = new TextField(24);
			field.addKeyListener(this);
			if (!echoText) {
				// mask the typed characters
				field.setEchoChar('*'); 
			}
			field.setFont(spec.font);
			field.setForeground(spec.foreground);
			field.setBackground(spec.background);
			add(field);
			int textFieldHeight = field.getPreferredSize().height;
			// The field is centred on centerY: with centerY 100 and a preferred height of 24, y is
			// 100 - 12 = 88; a centerY of 0 or less places it at y 0.
			if (spec.centerY > 0) {
				adjustedY = spec.centerY - (textFieldHeight / 2);
			}
			field.setSize(spec.width, textFieldHeight);
			field.setLocation(spec.x, adjustedY);
			field.setText(spec.text);
		}
		return field;
	}

	TextLabel createLabel(String controlName) {
		ControlSpec spec = new ControlSpec(host, this, controlName);
		TextLabel label = null;
		// Only create controls with a positive width.
		if (spec.width > 0) {
			// Returns null, like createTextField, when the width is not positive.
			label = new TextLabel(this, spec);
			add(label);
		}
		return label;
	}

	/**
	 * Loads one image and waits on the host's tracker, showing I0_Images meanwhile; on a tracker
	 * error it shows E1_Image with the image name and returns null, and without a tracker the
	 * image is returned unchecked.
	 */
	private Image loadImage(String imageName) {
		Image image = host.loadImage(imageName);
		if (image != null) {
			MediaTracker tracker = host.getMediaTracker();
			if (tracker != null) {
				setHint(Messages.getMessage("I0_Images"));
				try {
					tracker.addImage(image, 0);
					tracker.waitForAll();
				}
				catch (InterruptedException ex) {
					/* ignore interrupted */
				}

				// isErrorAny covers every image registered on the shared tracker, not just this
				// one.
				if (tracker.isErrorAny()) {
					messageArgs[0] = imageName;
					setHint(Messages.getMessage("E1_Image", messageArgs));
					image = null;
				}
				else {
					setHint("");	// clear hints text
				}
			}
		}
		return image;
	}

	private ImagePanel createButton(String controlName) {
		// y stays -1, and no button is made, when the Y parameter is missing; a given Y is shifted
		// down by the top inset, while x is used as given.
		int x, y = -1, width = 0, height = 0;
		Image image;
		ImagePanel button;
		
		String name = controlName + "X";
		String str = host.getParameter(name);
		x = AwtHelper.parseIntParam(name, str, 0);
		
		name = controlName + "Y";
		str = host.getParameter(name);
		if (str != null) {
			y = AwtHelper.parseIntParam(name, str, 0);
			y += getInsets().top;
		}		
		if (y >= 0) {
			button = new ImagePanel();
			button.addKeyListener(this);
			button.addMouseListener(this);			
			name = controlName + "UpImage";
			str = host.getParameter(name);
			if (str != null) {
				image = loadImage(str);
				if (image != null) {
					button.setNormalImage(image);
					width = image.getWidth(button);
					height = image.getHeight(button);
				}
			}
			name = controlName + "DownImage";
			str = host.getParameter(name);
			if (str != null) {
				image = loadImage(str);
				if (image != null) {
					button.setPressedImage(image);
				}
			}
			// The button is added only when the up image loaded with a positive size; the down
			// image alone never sizes it.
			if ((width > 0) && (height > 0)) {
				add(button);
				button.repaint();
				button.setSize(width, height);
				button.setLocation(x,y);
				return button;
			}
		}
		return null;
	}

	private TextPanel createHints(String controlName) {
		TextPanel label = null;
		String name;
		String str;
		int lineHeight, y;
		
		name = controlName + "Height";
		str = host.getParameter(name);
		// A missing HintsHeight gives -1 and no hints bar.
		lineHeight = AwtHelper.parseIntParam(name, str, -1);
		if (lineHeight >= 0) {
			y = getSize().height		// we are really interested in the panel height NOT the applet height.
				- getInsets().bottom
				- lineHeight;
			
			name = controlName + "ForegroundColor";
			Color foreColour = getColor(name);
			if (foreColour == null) {
				foreColour = new Color(0, 0, 0);
			}
			name = controlName + "BackgroundColor";
			Color backColour = getColor(name);
			if (backColour == null) {
				backColour = new Color(192, 192, 192);
			}
			
			// The bar spans the inner width and sits lineHeight pixels above the bottom inset: for
			// a 300-high panel with bottom inset 0 and height 20, y is 280.
			label = new TextPanel(getInsets().left,
				getSize().height			// we are really interested in the panel height NOT the applet height.
					- getInsets().bottom
					- lineHeight,
				getSize().width			// we are really interested in the panel width NOT the applet width.
					- getInsets().left
					- getInsets().right,
				lineHeight,
				createFont(controlName),			
				foreColour,
				backColour);
		}
		if (label != null) {
			add(label);
			label.setLocation(getInsets().left,
				getSize().height			// we are really interested in the panel height NOT the applet height.
					- getInsets().bottom
					- lineHeight);
		}
		return label;
	}

	protected Font createFont(String controlName) {
		String name;
		String str;
		String fontName;
		int fontSize;
		int fontStyle;

		name = controlName + "FontFamily";
		str = host.getParameter(name);
		// Defaults are Helvetica, size 10 and style 0, which java.awt.Font treats as plain.
		fontName = AwtHelper.pickFontName(name, str, "Helvetica");
		
		name = controlName + "FontSize";
		str = host.getParameter(name);
		fontSize = AwtHelper.parseIntParam(name, str, 10);
		
		name = controlName + "FontStyle";
		str = host.getParameter(name);
		fontStyle = AwtHelper.parseFontStyle(name, str, 0);
		
		fontName = AwtHelper.resolveFontName(fontName);
		return new Font(fontName, fontStyle, fontSize);
	}

	/**
	 * Returns null when the parameter yields no colour, so each caller picks its own default.
	 */
	protected Color getColor(String name) {
		String str = host.getParameter(name);
		return AwtHelper.getColorParam(name, str, null);
	}
	
	/**
	 * Does nothing until the hints bar exists, which needs a HintsHeight parameter.
	 */
	public void setHint(String message) {
		if (hintsLabel != null) {
			hintsLabel.setText(message);
		}
	}

	public void focusPassword() {
		if (passwordEdit != null) {
			passwordEdit.requestFocus();
			// Selecting all lets the next typing replace the whole password.
			passwordEdit.selectAll();
		}
	}

	/**
	 * Keeps the button drawn pressed until clearBusy, even through mouse exit and re-entry.
	 */
	public void setBusy() {
		busy = true;
		if (loginButton != null) {
			loginButton.showPressed();
		}
	}

	public void clearBusy() {
		busy = false;
		if (loginButton != null) {
			loginButton.showNormal();
		}
	}
}
