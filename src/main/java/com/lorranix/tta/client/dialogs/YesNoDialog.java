/*
 * Two-button question built on AmbiguousDialog, with no input field. Either button stores its own
 * label as the title text and sets result 1, so the pressed button is told apart only by that
 * label. create passes its arguments to a DialogThread in the same positional way as the other
 * dialogs.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Frame;
import java.net.URL;
import java.util.Vector;

public class YesNoDialog extends AmbiguousDialog {

	public static YesNoDialog create(Frame parent, URL page, String message, boolean isBusyVisible, 
			String title, String buttonLabels) {
		Vector<Object> args = new Vector<Object>(8);
		args.addElement("YesNoDialog");
		args.addElement(parent);
		args.addElement(page);
		args.addElement(message);
		args.addElement(new Boolean(isBusyVisible));
		args.addElement(title);
		args.addElement(buttonLabels);

		DialogThread thread = new DialogThread(args);
		return (YesNoDialog)thread.waitForDialog();
	}

	public YesNoDialog(Frame parent, URL url, String message, boolean isBusyVisible, 
			String title, String buttonLabels, String dialogTitle) {
		super(parent, url, message, isBusyVisible, title, false, buttonLabels, dialogTitle);
	}

	/**
	 * Replaces AmbiguousDialog's confirm, so no typed text is read; the button label is stored
	 * instead.
	 */
	protected void confirm() {
		setTitleText(okButton.getLabel());
		setResult(1);
		hideDialog();
	}

	protected void cancel() {
		setTitleText(cancelButton.getLabel());
		setResult(1);
		hideDialog();
	}
}
