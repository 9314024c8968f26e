/*
 * Message box with one centred label above an OK button, each on its own FlowLayout panel stacked
 * with addComponent. create passes the type name, frame, page and message to a DialogThread and
 * returns the dialog it waits for. A null message shows W0_NoMsg, and the text is also kept as the
 * title text.
 */
package com.lorranix.tta.client.dialogs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.Panel;
import java.net.URL;
import java.util.Vector;

import com.lorranix.tta.client.messages.Messages;

public class InformationMsgDialog extends BaseDialog {
	private Panel buttonPanel;
	private Panel messagePanel;

	public static InformationMsgDialog create(Frame frame, URL page, String message) {
		Vector<Object> args = new Vector<Object>(8);
		args.addElement("InformationMsgDialog");
		args.addElement(frame);
		args.addElement(page);
		args.addElement(message);
		
		DialogThread thread = new DialogThread(args);
		return (InformationMsgDialog)thread.waitForDialog();
	}


	public InformationMsgDialog(Frame parent, URL url, String message, String title) {
		super(parent, url, true, false, title);

		labelCount = 1;

		labels = new Label[labelCount];
		for (int i=0; i<labelCount; i++) {
			labels[i] = null;
		}

		/*
	     ** Place the label and the OK button on separate panels.
	     */
		messagePanel = new Panel();
		messagePanel.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		addComponent(messagePanel, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		addComponent(buttonPanel, 0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);

		if (message == null) {
			message = Messages.getMessage("W0_NoMsg");
		}
		setTitleText(message);

		labels[0] = new Label(message, 0);
		messagePanel.add(labels[0]);
		buttonPanel.add(okButton);
		pack();
	}

	/**
	 * Once the panels exist, the given colour is replaced by defaultBackground for both panels and
	 * the dialog. While the panels are still null, the colour passes to the base unchanged.
	 */
	public void setBackground(Color c) {
		if (messagePanel != null) {
			c = defaultBackground;
			messagePanel.setBackground(c);
			buttonPanel.setBackground(c);
		}
		super.setBackground(c);
	}

}
