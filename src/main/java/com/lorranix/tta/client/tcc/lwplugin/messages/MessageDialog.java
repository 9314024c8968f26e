package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Visual component that displays a message to the user.
 */
public abstract class MessageDialog
	extends Frame
	implements WindowListener {

	private static final int FILL_NONE = GridBagConstraints.NONE;
	private static final int FILL_BOTH = GridBagConstraints.BOTH;

	/** Lock Object */
	private Object lock;

	/**
	 * Lays out the message label in row 0 and the OK button in row 1, then packs to fit.
	 */
	public MessageDialog(MessageSource messageSource, String title, String message) {
		super(title);

		// Configure
		setBackground(SystemColor.control);
		setForeground(SystemColor.controlText);
		try {
			// A failure to set the icon is only logged, so the dialog still opens.
			setIconImage(messageSource.getIcon());
		}
		catch (Exception e) {
			DebugLog.logExceptionWithMessage(
						"Caught the following while trying to set MessageDialog icon", e);
		}
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = FILL_NONE;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Add the informational message displayed as a message string
		MultiLineLabel text = new MultiLineLabel();
		gbc.gridy = 0;
		// Must stay at index 0, because setMessage finds the label through getComponent(0).
		add(text, gbc, 0);
		// Called after the add, since setMessage reads the label back from the container.
		setMessage(message);

		// Add the button
		Button okButton = new Button(messageSource.getString("I0_LabelOK")); //$NON-NLS-1$
		ActionListener listener = new DismissListener(this);
		okButton.addActionListener(listener);
		gbc.gridy = 1;
		add(okButton, gbc, 1);

		// Enable dialog dismissal
		this.addWindowListener(this);

		// Lay out the dialog
		pack();
	}

	/**
	 * Sets the message displayed to the user.
	 *
	 * @param message Message to display
	 */
	public void setMessage(String message) {
		MultiLineLabel text = (MultiLineLabel) getComponent(0);
		text.setText(message);
	}

	/**
	 * Displays this dialog.
	 *
	 * @see MessageDialog#showAndWait
	 */
	public void show() {
		// Centre the Frame on the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// Centres on the packed size. For example, a screen 1024 wide and a frame 300 wide give x
		// = 362.
		setLocation(
			(screenSize.width - frameSize.width) / 2,
			(screenSize.height - frameSize.height) / 2);
		// Show the dialog
		super.show();
	}

	/**
	 * Displays this dialog and waits for the user to click
	 * the dismissal button.
	 *
	 * <p> The current thread will block while waiting for the dialog
	 * to be dismissed.
	 *
	 * @see MessageDialog#show
	 */
	public void showAndWait() {
		// Block until the dialog is dismissed
		this.lock = new Object();
		// show() runs while this thread holds the lock. closeAndNotify therefore cannot notify
		// until wait() has released it, so a fast dismissal is never lost.
		synchronized (lock) {
			try {
				show();
				DebugLog.logDebug("Blocking until dialog is dismissed...\n");
				// An interrupt also ends the wait, and the method then returns as if the dialog
				// were dismissed.
				lock.wait();
			}
			catch (InterruptedException ie) {}
		}
		DebugLog.logDebug("... dialog has been dismissed");
	}

	private void closeAndNotify() {
		dispose();
		// The lock is null when the dialog was opened with show() alone, so there is no waiting
		// thread to wake.
		if (lock != null) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Closing the window acts the same as pressing OK.
	 */
	public void windowClosing(WindowEvent e) {
		closeAndNotify();
	}

	public void windowActivated(WindowEvent e) {}

	public void windowClosed(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

	/**
	 * Closes the specified MessageDialog and wakes
	 * any thread waiting for it to be dismissed.
	 */
	static void closeDialog(MessageDialog dialog) {
		dialog.closeAndNotify();
	}
}
