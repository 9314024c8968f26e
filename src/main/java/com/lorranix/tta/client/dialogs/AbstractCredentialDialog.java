/*
 * Base for login-style dialogs. It builds a name field and a masked password field, and keeps the
 * stored user name and password apart from what those fields show. Every edit or key press in the
 * name field runs updateConfirmButton, so the OK button is enabled only while the name is
 * non-empty. A subclass calls applyPolicy before it creates saveCheckbox, so the checkbox can take
 * its enabled and checked state from the session settings. focusField is used after layout to put
 * the cursor in the first useful field.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.LaunchSettings;
import com.lorranix.tta.client.bootstrap.Transport;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.net.URL;

public abstract class AbstractCredentialDialog extends BaseDialog {

	protected TextField nameField;
	protected TextField passwordField;
	protected Checkbox saveCheckbox;
	private String userName;
	private String password;

	/**
	 * Both default to true and stay true when applyPolicy gets no transport, or when the transport
	 * returns no session settings.
	 */
	protected boolean saveEnabled = true;
	protected boolean saveChecked = true;

	public AbstractCredentialDialog(Frame parent, URL url, String initialUser, 
			String initialPwd, boolean isBusyVisible, String title) {
		super(parent, url, true, isBusyVisible, title);

		setUserName(initialUser);
		setPassword(initialPwd);

		nameField = new TextField(12);
		nameField.setBackground(Color.white);
		nameField.addActionListener(this);
		nameField.addKeyListener(this);
		// Runs on each text change, keeping the OK button's state in step with the name the user
		// is typing.
		nameField.addTextListener(new TextListener() {
			public void textValueChanged(TextEvent e) {
				updateConfirmButton(nameField.getText());
			}
		});
		if (initialUser!=null) {
			nameField.setText(initialUser);
		}

		passwordField = new TextField(12);
		passwordField.setBackground(Color.white);
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		passwordField.addKeyListener(this);
		if (initialPwd!=null) {
			passwordField.setText(initialPwd);
		}
	}

	protected void applyPolicy(Transport transport) {
		LaunchSettings policyDesc = null;
		if (transport != null) {
			policyDesc = transport.getSessionInfo();
		}
		if (policyDesc != null) {
			saveEnabled = policyDesc.isSavePasswordUiActive();
			saveChecked = policyDesc.isSavePasswordUiInitiallyChecked();
		}
	}

	/**
	 * Returns false when the subclass never created the checkbox, for example when saving is not
	 * offered.
	 */
	public boolean isSaveChecked() {
		if (saveCheckbox != null) {
			return saveCheckbox.getState();
		}
		return false;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
	
	// No new password by default; subclasses that collect one override this
	public String getNewPassword() {
		return null;
	}

	/*
	 * Enable the confirm button if the user name is populated
	 */
	protected void updateConfirmButton(String username) {
		// Compares the current state before setting it, so the button is only touched when its
		// state really changes; null and an empty name both disable it.
		if (okButton != null) {
			if (username != null && username.length() > 0 ) {
				if (okButton.isEnabled() == false) {
					okButton.setEnabled(true);
				}
			} else {
				if (okButton.isEnabled() == true) {
					okButton.setEnabled(false);
				}
			}
		}
	}
	/*
	 * Update the confirm button's enable state when the user name changes;
	 * Enter on the save checkbox confirms the dialog.
	 */
	public void keyPressed(KeyEvent evt) {
		if (evt.getSource() == nameField) {
			updateConfirmButton(nameField.getText());
		} else if (evt.getSource() == saveCheckbox) {
			if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
				confirm();
			}
		}
		super.keyPressed(evt);
	}

	/**
	 * Once the checkbox exists, the passed colour is ignored and defaultBackground is used
	 * instead. The checkbox text turns white only on a black background, so it stays readable.
	 */
	public void setBackground(Color c) {

		if (saveCheckbox != null) {
			c = defaultBackground;
			saveCheckbox.setBackground(c);
			if (c.equals(Color.black)) {
				saveCheckbox.setForeground(Color.white);
			} else {
				saveCheckbox.setForeground(Color.black);
			}
		}
		super.setBackground(c);
	}

	protected void focusField() {
		// If there isn't a user name field, return.
		if (nameField == null) {
			return;
		}
		// Uses the stored user name, not the field text. With a known user the cursor goes to the
		// password field, with its content selected so typing replaces it.
		String name = getUserName();
		if ((name == null) || (name.length() == 0)) {
			nameField.requestFocus();
		} else {
			passwordField.requestFocus();
			passwordField.selectAll();
		}
	}

}
