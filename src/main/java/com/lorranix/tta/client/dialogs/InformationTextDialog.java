/*
 * Message box that shows its text in a scrolling TextArea of 5 rows by 50 columns, above an OK
 * button. create hands the type name, frame, page and text to a DialogThread. A null text becomes
 * W0_NoMsg, and the text is stored as the title text as well.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Panel;
import java.awt.TextArea;
import java.net.URL;
import java.util.Vector;

import com.lorranix.tta.client.messages.Messages;

public class InformationTextDialog extends BaseDialog {
	private Panel buttonPanel;
	private Panel textPanel;

	/**
	 * Field initialisers run after the base constructor returns but before the rest of this
	 * constructor, so these values are already set when the TextArea is built.
	 */
	private int rows = 5;
	private int columns = 50;
	private int scrollFlags = TextArea.SCROLLBARS_BOTH;

	public static InformationTextDialog create(Frame frame, URL page, String text) {
		Vector<Object> args = new Vector<Object>(8);

		args.addElement("InformationTextDialog");
		args.addElement(frame);
		args.addElement(page);
		args.addElement(text);

		DialogThread thread = new DialogThread(args);
		return (InformationTextDialog)thread.waitForDialog();
	}


	public InformationTextDialog(Frame parent, URL url, String text, String title) {
		super(parent, url, true, false, title);

		// No labels are used; the text goes into the inherited textArea instead.
		labelCount = 0;

		/*
	     ** Place the text area and the OK button on separate panels.
	     */
		textPanel = new Panel();
		textPanel.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		addComponent(textPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		addComponent(buttonPanel, 0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);

		if (text == null) {
			text = Messages.getMessage("W0_NoMsg");
		}
		setTitleText(text);

		// The area uses the default background with black text, and it keeps TextArea's default
		// editable state.
		textArea = new TextArea(text, rows, columns, scrollFlags);
		textArea.setBackground(defaultBackground);
		textArea.setForeground(Color.black);

		textPanel.add(textArea);
		buttonPanel.add(okButton);
		pack();
	}

	/**
	 * Once the panels exist, defaultBackground replaces the given colour for them and for the
	 * dialog.
	 */
	public void setBackground(Color c) {
		if (textPanel != null) {
			c = defaultBackground;
			textPanel.setBackground(c);
			buttonPanel.setBackground(c);
		}
		super.setBackground(c);
	}

}
