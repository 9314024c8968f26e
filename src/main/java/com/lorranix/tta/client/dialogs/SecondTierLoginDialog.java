/*
 * Asks for a second-tier user name and password under a heading formatted from a two-element
 * title. The layout is a fixed grid and the OK button is always enabled. The static create method
 * packs its arguments for a DialogThread and blocks until the dialog is returned. Confirming
 * copies both field texts before deferring to the base class.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.messages.Messages;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Vector;

public class SecondTierLoginDialog extends AbstractCredentialDialog {
    // Creates the dialog on the dialog thread and waits for it to be built.
    public static SecondTierLoginDialog create(Frame owner, URL url, String name, String password, String gatewayName, boolean allowSaving) {
	// The first element is a tag string and the rest follow in parameter order. allowSaving is
	// boxed as a Boolean because a Vector holds only objects.
	Vector args = new Vector(8);
	args.addElement("SecondTierDialog");
	args.addElement(owner);
	args.addElement(url);
	args.addElement(name);
	args.addElement(password);
	args.addElement(gatewayName);
	args.addElement(new Boolean(allowSaving));
	DialogThread dialogThread = new DialogThread(args);
	// The cast requires the thread to hand back a SecondTierLoginDialog.
	return (SecondTierLoginDialog) dialogThread.waitForDialog();
    }

    public SecondTierLoginDialog(Frame owner, URL url, String name, String password, Object[] title, boolean allowSaving) {
	super(owner, url, name, password, allowSaving, com.lorranix.tta.client.messages.Messages.getMessage("I0_TtlDialog"));
	// The title array supplies the arguments for the I2_LblSecTitle heading message.
	buildLayout(title);
	updateConfirmButton(name);
	pack();
	focusField();
    }

    public SecondTierLoginDialog(Frame owner, URL url, String name, String password, String gatewayName, boolean checked, String saveText) {
	super(owner, url, name, password, checked, saveText);
	Object[] title = new Object[2];
	// Element 0 is a fixed name and element 1 is the gateway name, both formatted into the
	// heading.
	title[0] = "Secure Global Desktop";
	title[1] = gatewayName;

	buildLayout(title);
	updateConfirmButton(name);
	pack();
	focusField();
    }

    protected void confirm() {
	// While OK is disabled, neither value is stored and the base confirm is skipped.
	if (okButton.isEnabled()) {
	    setPassword(passwordField.getText());
	    setUserName(nameField.getText());
	    super.confirm();
	}
    }

    /** Set the enable state of the OK button. This method always
     * enables the OK button, if there is one.
     * @param currentText The text the user typed into the Name text field.
     */
    protected void updateConfirmButton(String currentText) {
	if (okButton != null) {
	    okButton.setEnabled(true);
	}
    }

    /**
     * Grid layout: the heading spans three columns on row 0, row 1 is empty, user is on row 2 and
     * password on row 3, each with its button in column 2.
     */
    private void buildLayout(Object[] title) {

	labelCount = 3;
	labels = new Label[labelCount];
	for (int c = 0; c < labelCount; c++) {
	    labels[c] = null;
	}

	labels[0] = new Label(Messages.getMessage("I2_LblSecTitle", title));
	labels[1] = new Label(Messages.getMessage("I0_LblUser"));
	labels[2] = new Label(Messages.getMessage("I0_LblPwd"));

	addComponent(labels[0], 0, 0, 3, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	addComponent(labels[1], 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	addComponent(nameField, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	addComponent(labels[2], 0, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	addComponent(passwordField, 1, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);

	addComponent(okButton, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
	addComponent(cancelButton, 2, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

    }

    public void actionPerformed(ActionEvent event) {
	// Enter in the name field moves focus to the password field; every other source goes to the
	// base handler.
	if (event.getSource() == nameField) {
	    passwordField.requestFocus();
	} else {
	    super.actionPerformed(event);
	}
    }
}
