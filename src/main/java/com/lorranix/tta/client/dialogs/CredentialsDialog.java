/*
 * Builds a login form with a gateway-name heading, optional user name, password and domain rows,
 * and an optional save-password checkbox, placing rows top to bottom with a running row counter.
 * On confirm, and only while OK is enabled, the field texts are copied into the stored values
 * before the base class confirm runs. Before each showing, a TimerThread is installed as the close
 * handler.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.TimerThread;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.net.URL;

public class CredentialsDialog extends AbstractCredentialDialog {
    private TextField domainField;
    private boolean hasDomain = false;
    private String domain;

    public CredentialsDialog(Frame parent, URL url, String userName, String password,
	    String gatewayName, Transport transport, boolean checked, boolean allowSaving,
	    boolean enableDomain, String domainName, boolean enableUserName, boolean enablePassword, String saveText) {
	super(parent, url, userName, password, checked, saveText);
	applyPolicy(transport);
	hasDomain = enableDomain;
	domain = domainName;
	if (hasDomain) {
	    domainField = new TextField(12);
	    domainField.setBackground(Color.white);
	    domainField.addActionListener(this);
	    // A null or empty domain leaves the field blank.
	    if ((domain != null) && (!(domain.equals("")))) {
		domainField.setText(domain);
	    }
	}
	// One heading plus user and password labels, plus the domain label when enabled, so 3 or 4
	// slots.
	if (hasDomain) {
	    labelCount = 4;
	} else {
	    labelCount = 3;
	}
	labels = new Label[labelCount];
	for (int c = 0; c < labelCount; c++) {
	    labels[c] = null;
	}

	labels[0] = new Label(gatewayName);

	labels[1] = new Label(Messages.getMessage("I0_LblUser"));
	labels[2] = new Label(Messages.getMessage("I0_LblPwd"));
	if (hasDomain) {
	    labels[3] = new Label(Messages.getMessage("I0_LblDomain"));
	}

	int currentGridY = 0;

	// The heading spans six columns on row 0.
	addComponent(labels[0], 0, currentGridY, 6, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	currentGridY++;

	// The counter is already 1 after the heading and is raised again before each optional row, so
	// row 1 stays empty. With every row enabled: user 2, password 3, domain 4, checkbox 5.
	if (enableUserName == true) {
	    currentGridY++;
	    addComponent(labels[1], 0, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	    addComponent(nameField, 2, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	}

	if (enablePassword == true) {
	    currentGridY++;
	    addComponent(labels[2], 0, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	    addComponent(passwordField, 2, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	}

	if (hasDomain) {
	    currentGridY++;
	    addComponent(labels[3], 0, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	    addComponent(domainField, 2, currentGridY, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	}

	// The checkbox appears only when saving is allowed and both the user name and password rows
	// are shown; its enabled and checked states come from fields set elsewhere.
	if (allowSaving == true && enableUserName && enablePassword) {
	    currentGridY++;
	    saveCheckbox = new Checkbox(Messages.getMessage("I0_CbxSavePwd"));
	    saveCheckbox.addKeyListener(this);
	    saveCheckbox.setEnabled(saveEnabled);
	    saveCheckbox.setState(saveChecked);
	    addComponent(saveCheckbox, 0, currentGridY, 4, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
	}

	// OK and Cancel sit at column 4, rows 2 and 3, whichever rows were added.
	addComponent(okButton, 4, 2, 0, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
	addComponent(cancelButton, 4, 3, 0, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);

	// With the user name row hidden, a null or empty name is replaced by a single space; a
	// non-empty hidden name makes no call.
	if (enableUserName == true) {
	    updateConfirmButton(userName);
	} else if ((userName == null) || (userName.length() == 0)) {
	    updateConfirmButton(" ");
	}

	pack();
	focusField();
    }

    @Override
    protected void confirm() {
	// While OK is disabled nothing is stored and the base confirm is not called.
	if (okButton.isEnabled()) {
	    setPassword(passwordField.getText());
	    setUserName(nameField.getText());
	    // Without a domain field, getDomain keeps returning the constructor's domainName.
	    if (hasDomain) {
		setDomain(domainField.getText());
	    }
	    super.confirm();
	}
    }

    @Override
    protected void onBeforeShow() {
	// A new TimerThread is created on every showing, taking this dialog, 180000L and false.
	this.closeHandler = new TimerThread(this, 180000L, false);
    }

    private void setDomain(String newDomain) {
	domain = newDomain;
    }

    public String getDomain() {
	return domain;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
	// Enter in the name field moves focus to the password field instead of being passed on. Other
	// sources, the domain field included, go to the base handler.
	if (event.getSource() == nameField) {
	    passwordField.requestFocus();
	} else {
	    super.actionPerformed(event);
	}
    }
}
