/*
 * Prompt dialog showing a message, an optional text field and up to two buttons whose labels come
 * from an "@"-separated string. create packs its type name and arguments into a Vector, hands them
 * to a DialogThread and casts what waitForDialog returns to this class. On confirm the typed text
 * is stored with setTitleText, replacing the message, so after confirm the title text holds the
 * answer rather than the prompt.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import com.lorranix.tta.client.messages.Messages;

public class AmbiguousDialog extends BaseDialog {

	private TextField input;
	private final static String DONT_SHOW = "<dontshow>";
	private final static String DEFAULT_VALUE = "<default>";

	public static AmbiguousDialog create(Frame frame, URL page, String title, boolean iconEnabled,
			String ambiguity, boolean showPrompt, String buttonLabels) {
		Vector<Object> args = new Vector<Object>(12);
		args.addElement("AmbigDialog");
		args.addElement(frame);
		args.addElement(page);
		args.addElement(title);
		args.addElement(new Boolean(iconEnabled));
		args.addElement(ambiguity);
		args.addElement(new Boolean(showPrompt));
		args.addElement(buttonLabels);

		DialogThread thread = new DialogThread(args);
		return (AmbiguousDialog)thread.waitForDialog();
	}

	public AmbiguousDialog(Frame parent, URL url, String message, boolean isBusyVisible, 
			String title, boolean showPrompt, String buttonLabels, String dialogTitle) {
		super(parent, url, true, isBusyVisible, dialogTitle);

		setTitleText(message);

		labelCount = 2;
		labels = new Label[labelCount];
		for (int i=0; i<labelCount; i++) {
			labels[i] = null;
		}

		input = new TextField(12);
		input.setBackground(Color.white);
		input.addActionListener(this);
		input.addKeyListener(this);

		// Process the title label
		if (title != null) {
			// "<dontshow>" (exact case only) leaves labels[0] null and adds no header. "<default>"
			// and a null title both use the I0_LblAmbig message.
			if (!title.equals(DONT_SHOW)) {

				if (title.equals(DEFAULT_VALUE)) {
					title = Messages.getMessage("I0_LblAmbig");
				}

				labels[0] = new Label(title);
				addComponent(labels[0], 0, 0, 3, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			}
		} else {
			labels[0] = new Label(Messages.getMessage("I0_LblAmbig"));
			addComponent(labels[0], 0, 0, 3, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}

		// Process the "message" label
		labels[1] = new Label(message);
		addComponent(labels[1], 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);

		// Process the input field
		if (showPrompt) {
			addComponent(input, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}

		String button1Text = null;
		String button2Text = null;

		// extract the button labels if they were specified
		if (buttonLabels != null) {
			// Example: "Retry@Quit" gives "Retry" for OK and "Quit" for cancel. "Retry" alone
			// leaves the cancel button with its existing label, and an empty string yields no
			// tokens, so both buttons keep theirs.
			StringTokenizer t = new StringTokenizer(buttonLabels,"@",false);
			if (t.hasMoreTokens()) {
				button1Text = t.nextToken();
			}
			if (t.hasMoreTokens()) {
				button2Text = t.nextToken();
			}
		}

		// Process the confirm button
		if (button1Text != null) {
			// Unlike the title check, this comparison ignores case, so "<DONTSHOW>" also drops the
			// button.
			if (!button1Text.equalsIgnoreCase(DONT_SHOW)) {
				okButton.setLabel(button1Text);
				addComponent(okButton, 2, 2, 1, 1, 
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
			}
		} else {
			addComponent(okButton, 2, 2, 1, 1, 
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		}

		// Process the cancel button
		if (button2Text != null) {
			if (!button2Text.equalsIgnoreCase(DONT_SHOW)) {
				this.cancelButton.setLabel(button2Text);
				addComponent(this.cancelButton, 2, 3, 1, 1, 
						GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
			}
		} else {
			addComponent(this.cancelButton, 2, 3, 1, 1, 
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		}


		// Focus is requested after pack, once the layout has been built.
		pack();
		input.requestFocus();
	}

	/**
	 * With no prompt shown the field stays empty, so confirm stores an empty string as the title
	 * text.
	 */
	protected void confirm() {
		// Store the entered text before confirming
		setTitleText(input.getText());
		super.confirm();
	}
}
