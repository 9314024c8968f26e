package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that closes the specified MessageDialog
 * when the specified button is pressed.
 */
final class DismissListener implements ActionListener {
	private final MessageDialog dialog;

	/**
	 * Closes the dialog and wakes any thread blocked in showAndWait.
	 */
	public void actionPerformed(ActionEvent ae) {
		MessageDialog.closeDialog(dialog);
	}

	DismissListener(MessageDialog dialog) {
		this.dialog = dialog;
	}
}
