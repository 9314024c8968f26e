/*
 * Change-password dialog showing the given lines, a disabled user name, the current password, a
 * new password and its confirmation, plus an optional save checkbox. confirm checks that the new
 * password matches its confirmation and, when a notice message was given, that
 * TextUtil.isDigitsOnly accepts it. On a failure it stores RESULT_ERROR or RESULT_NOTICE and hides
 * the dialog. showDialog loops: it shows the dialog, waits for a result, shows the matching
 * message in an InformationMsgDialog, resets the result to 0 and shows the dialog again, until the
 * result is 1 or 2. Only a passing confirm copies the entered values into the user name, password
 * and new password getters.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.TextUtil;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class PasswordAgedDialog extends AbstractCredentialDialog {

	/**
	 * Result codes beyond the 1 and 2 that end showDialog's loop; each one makes the loop show a
	 * message and reopen the dialog.
	 */
	protected static final int RESULT_NOTICE = 3;
	protected static final int RESULT_ERROR = 4;
	private TextField newPasswordField;
	private TextField confirmPasswordField;
	private String newPassword;
	private URL pageUrl;
	private Frame ownerFrame;

	private static final String TOKEN_SEPARATOR = "@";
	private static final String DONT_SHOW = "<dontshow>";
	private static final String DEFAULT_VALUE = "<default>";
	private String msgError;
	private String msgNotice;

	public static PasswordAgedDialog create(Frame parent, URL page, String msgUserAtServer, 
			String initialPwd, String msgPrompt, Transport policyContext, boolean isBusyVisible, 
			boolean isSaveVisible, String promptLabels, boolean prefillPassword, String msgError, 
	        String msgNotice) {
		Vector<Object> args = new Vector<Object>(16);
		args.addElement("PasswordAgedDialog");
		args.addElement(parent);
		args.addElement(page);
		args.addElement(msgUserAtServer);
		args.addElement(initialPwd);
		args.addElement(msgPrompt);
		args.addElement(policyContext);
		args.addElement(new Boolean(isBusyVisible));
		args.addElement(new Boolean(isSaveVisible));
		args.addElement(promptLabels);
		args.addElement(new Boolean(prefillPassword));
		args.addElement(msgError);
		args.addElement(msgNotice);

		DialogThread thread = new DialogThread(args);
		return (PasswordAgedDialog)thread.waitForDialog();
	}


	public PasswordAgedDialog(Frame parent, URL url, String msgUserAtServer, 
			String initialPwd, String title, Transport policyContext, boolean isBusyVisible, 
			boolean isSaveVisible, String promptLabels, boolean prefillPassword, String msgError, 
	        String msgNotice, String dialogTitle) {
		// The password is passed as null so the base never prefills it; only prefillPassword below
		// decides that. The name field shows msgUserAtServer but cannot be edited.
		super(parent, url, msgUserAtServer, null, isBusyVisible, dialogTitle);
		applyPolicy(policyContext);
		nameField.setEnabled(false);
		pageUrl = url;
		this.ownerFrame = parent;

		int i = 0;

		// Each line of the title text becomes its own label, and labels has room for those lines
		// plus the four prompt labels. For example, "Password expired\nChoose a new one" gives two
		// lines and an array of six.
		StringTokenizer tokens = new StringTokenizer(title, "\n", false);
		int nTokens = tokens.countTokens();
		labelCount = 4 + nTokens;  // 4 = user name, password, new password and confirm password labels

		labels = new Label[labelCount];

		if (initialPwd != null && prefillPassword==true) {
			passwordField.setText(initialPwd);
		}

		StringTokenizer t = null;
		// promptLabels is "@"-separated, in the order user, password, new password, confirm. A
		// token of "<default>" gives the stock label, "<dontshow>" hides the label and its field,
		// and a missing token also gives the stock label. For example, "Account@<dontshow>" shows
		// "Account", hides the current password and uses stock labels for the last two.
		if (promptLabels != null) {
			t = new StringTokenizer(promptLabels, TOKEN_SEPARATOR, false);
		}

		newPasswordField = new TextField(12);
		newPasswordField.setBackground(Color.white);
		newPasswordField.setEchoChar('*');
		newPasswordField.addActionListener(this);
		newPasswordField.addKeyListener(this);

		confirmPasswordField = new TextField(12);
		confirmPasswordField.setBackground(Color.white);
		confirmPasswordField.setEchoChar('*');
		confirmPasswordField.addActionListener(this);
		confirmPasswordField.addKeyListener(this);

		// If the tokenizer ends early, the catch keeps i at the number of lines placed, so the
		// prompts still start right below them.
		i = 0;
		try {
			for (; i<nTokens; i++) {
				labels[i] = new Label(tokens.nextToken());
				addComponent(labels[i], 0, i, 6, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			}
		} catch (NoSuchElementException e) {
			// keep the lines read so far
		}

		String prompt = null;

		// process the username label
		if (promptLabels != null) {
	        if (t.hasMoreTokens()) {
	            prompt = t.nextToken();
	            if (prompt.equalsIgnoreCase(DEFAULT_VALUE)) {
	                prompt = Messages.getMessage("I0_LblUser");
	            }
	        } else {
	        	prompt = Messages.getMessage("I0_LblUser");
	        }
		} else {
			prompt = Messages.getMessage("I0_LblUser");
		}
		if (!prompt.equalsIgnoreCase(DONT_SHOW)) {
			// The user row reuses index i without advancing it, and each later prompt advances i
			// only when it is shown. With two title lines and all prompts shown, the labels land
			// as: user labels[2] on row 3, password labels[3] on row 4, new labels[4] on row 5,
			// and confirm labels[5] on row 6.
			labels[i] = new Label(prompt);
			addComponent(labels[i], 0, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			addComponent(nameField, 2, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}

		// process the password label
		if (promptLabels != null) {
	        if (t.hasMoreTokens()) {
	            prompt = t.nextToken();
	            if (prompt.equalsIgnoreCase(DEFAULT_VALUE)) {
	                prompt = Messages.getMessage("I0_LblPwd");
	            }
	        } else {
	        	prompt = Messages.getMessage("I0_LblPwd");
	        }
		} else {
			prompt = Messages.getMessage("I0_LblPwd");
		}
		if (!prompt.equalsIgnoreCase(DONT_SHOW)) {
			i++;
			labels[i] = new Label(prompt);
			addComponent(labels[i], 0, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			addComponent(passwordField, 2, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}


		// process the new password label
		if (promptLabels != null) {
	        if (t.hasMoreTokens()) {
	            prompt = t.nextToken();
	            if (prompt.equalsIgnoreCase(DEFAULT_VALUE)) {
	                prompt = Messages.getMessage("I0_LblNewPwd");
	            }
	        } else {
	        	prompt = Messages.getMessage("I0_LblNewPwd");
	        }
		} else {
			prompt = Messages.getMessage("I0_LblNewPwd");
		}
		if (!prompt.equalsIgnoreCase(DONT_SHOW)) {
			i++;
			labels[i] = new Label(prompt);
			addComponent(labels[i], 0, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			addComponent(newPasswordField, 2, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}


		// process the confirm password label
		if (promptLabels != null) {
			if (t.hasMoreTokens()) {
				prompt = t.nextToken();
				if (prompt.equalsIgnoreCase(DEFAULT_VALUE)) {
		            prompt = Messages.getMessage("I0_LblCfmPwd");
				}
			} else {
				prompt = Messages.getMessage("I0_LblCfmPwd");
			}
		} else {
			prompt = Messages.getMessage("I0_LblCfmPwd");
		}
		if (!prompt.equalsIgnoreCase(DONT_SHOW)) {
			i++;
			labels[i] = new Label(prompt);
			addComponent(labels[i], 0, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
			addComponent(confirmPasswordField, 2, i+1, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}


		// process the "save password?" checkbox
		i++;
		if (isSaveVisible) {
			saveCheckbox = new Checkbox(Messages.getMessage("I0_CbxSavePwd"));
			saveCheckbox.addKeyListener(this);
			saveCheckbox.setEnabled(saveEnabled);
			saveCheckbox.setState(saveChecked);
		    addComponent(saveCheckbox, 0, i+1, 6, 1, GridBagConstraints.NONE, GridBagConstraints.WEST);
		}

		addComponent(okButton, 4, i-1, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		addComponent(this.cancelButton, 4, i, GridBagConstraints.REMAINDER, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		// Enables OK from msgUserAtServer, the text the disabled name field shows, since the user
		// cannot change it.
		updateConfirmButton(msgUserAtServer);

		pack();
		// focusField sees msgUserAtServer as the stored user name, so with a non-empty value the
		// cursor starts in the current password field.
		focusField();

		// Store the error and notice prompts
		if (msgError == null) {
			this.msgError = Messages.getMessage("E0_LblBadCfmPwd");
		} else {
			this.msgError = msgError;
		}
		this.msgNotice = msgNotice; 
	}

	public String getNewPassword() {
		return newPassword;
	}

	private void setNewPassword(String result) {
		this.newPassword = result;
	}

	public void showDialog() {

        int tmpResult = 0;

        do {
			String errMsg = null;

			super.showDialog();

			// Example: mismatched passwords make confirm set RESULT_ERROR and hide the dialog.
			// This loop then shows msgError, waits for that message to close, resets the result to
			// 0 and shows the dialog again.
			tmpResult = awaitResult();

			switch(tmpResult) {
				case RESULT_NOTICE:
					errMsg = msgNotice;
					break;

				case RESULT_ERROR:
					// Falls into default, which only breaks, so errMsg keeps msgError.
					errMsg = msgError;
                default:
                    break;
			}
			if (errMsg != null) {
				BaseDialog dlg = InformationMsgDialog.create(ownerFrame,
						pageUrl, errMsg);
				dlg.awaitResult();
				dlg.release();
				setResult(0);
			}

		} while(tmpResult != 1 && tmpResult != 2);
	}

	// If the new password and its confirmation match, 
	// send the results back to the calling thread.
	protected void confirm() {
		// Ignored while OK is disabled, that is, while the name is empty.
		if (okButton.isEnabled()) {
			String newPwd = newPasswordField.getText();
			String cfmPwd = confirmPasswordField.getText();
			boolean passwordOk = true;
			// TextField.getText gives "" for an empty field, so two empty fields count as
			// matching.
			if (newPwd != null) {
				passwordOk = newPwd.equals(cfmPwd);
			} else if (cfmPwd != null) {
				passwordOk = cfmPwd.equals(newPwd);
			} 
			// If a warning notice was provided, it means we need to check the password
			// for policy violation.
			boolean policyOk = true;
			if (msgNotice != null) {
				// The policy check runs only when msgNotice is set. It also runs before the match
				// check, so a failing password shows the notice even if the two fields differ.
				policyOk = TextUtil.isDigitsOnly(newPwd);
			}
			if (!policyOk) {
				setResult(RESULT_NOTICE);  
				hideDialog();
			} else if (passwordOk) {
				// Values are stored only here, so after a failed attempt the getters still hold
				// what the constructor set.
				setPassword(passwordField.getText());
				setNewPassword(newPwd);
				setUserName(nameField.getText());
				super.confirm();
			} else {
				setResult(RESULT_ERROR);
				hideDialog();
			}
		}
	}

	/**
	 * Enter moves focus down through the fields, selecting the next field's text. Enter in the
	 * confirm field and all other events go to the base handler.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == nameField) {
			updateConfirmButton(nameField.getText());
			passwordField.selectAll();
			passwordField.requestFocus();
		} else if (evt.getSource() == passwordField) {
			newPasswordField.selectAll();
			newPasswordField.requestFocus();
		} else if (evt.getSource() == newPasswordField) {
			confirmPasswordField.selectAll();
			confirmPasswordField.requestFocus();
		} else {
			super.actionPerformed(evt);
		}
	}
}
