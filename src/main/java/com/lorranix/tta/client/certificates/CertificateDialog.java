/*
 * Shows a copy of a certificate in an AWT dialog and reports whether the user accepted it. The
 * constructor copies the certificate through a byte buffer, then builds a warning, a list of field
 * labels beside a details area, and OK and Cancel buttons. showDialog centres and shows the
 * dialog; when it is modal, setVisible blocks until actionPerformed sets accepted and disposes the
 * dialog and its owner frame. Picking a label makes itemStateChanged match its text against the
 * same messages and fill the details area.
 */
package com.lorranix.tta.client.certificates;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;

import app.DistinguishedName;
import app.TlsUtils;
import app.ValidationStep;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CertificateDialog implements ActionListener, ItemListener {

    private static final int HGAP = 5;
    private static final int VGAP = 5;
    private static final int PADDING = 5;

    private Dialog dialog;
    private Button okButton;
    private Button cancelButton;
    private List fieldList;
    private TextArea detailsArea;
    private TextArea warningArea;

    private boolean accepted;

    private ValidationStep certificate;
    private boolean firstShow = true;

    public CertificateDialog(ValidationStep certificate)
    {
	/* Clone the provided certificate */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try {
	    // Writing out and parsing back gives a separate ValidationStep, so the dialog reads its
	    // own object rather than the caller's.
	    certificate.writeTo(out);
	    this.certificate = new ValidationStep(new ByteArrayInputStream(out.toByteArray()));
	}
	catch(IOException e) {
	    // the copy is left unset
	}

	// When the helper yields a method, it is called statically with the one argument
	// "UniversalTopLevelWindow"; any failure is ignored so the dialog is built either way.
	Method m = AwtHelper.getEnablePrivilegeMethod();
	if (m != null) {
	    try {
		m.invoke(null, new Object[] { "UniversalTopLevelWindow" });
	    }
	    catch (Exception e) {
	    	// Simply ignore
	    }
	}

	// When this is false, setVisible in showDialog returns at once, and showDialog returns
	// whatever accepted holds then, false unless a button was already pressed.
	boolean dialogShouldBeModal = !PlatformInfo.isNt4Browser3();	    

	Container dialogPanel;
	Container panel;
	Container subPanel;

	Frame frame = new Frame(); 
	dialog = new Dialog(frame, Messages.getMessage("Title"), dialogShouldBeModal);

	dialog.setLayout(new BorderLayout(HGAP, VGAP));

	/* Create the warning and field title panel */

 	panel = new Panel();
	panel.setLayout(new BorderLayout(HGAP, VGAP));

	warningArea = new TextArea(Messages.getMessage("Warning"), 6,
				   48, TextArea.SCROLLBARS_NONE);
	warningArea.setEditable(false);
	warningArea.setBackground(dialog.getBackground());
	panel.add("Center", warningArea);

 	subPanel = new Panel();
	// With rows set to 1, GridLayout takes the column count from the components added, so the two
	// titles sit side by side above the list and details columns.
	subPanel.setLayout(new GridLayout(1, 1));

	dialogPanel = new Panel();
	dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, HGAP, VGAP));
	dialogPanel.add(new Label(Messages.getMessage("FieldTitle")));
	subPanel.add(dialogPanel);

	dialogPanel = new Panel();
	dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, HGAP, VGAP));
	dialogPanel.add(new Label(Messages.getMessage("DetailsTitle")));
	subPanel.add(dialogPanel);

	panel.add("South", subPanel);
	dialog.add("North", panel);

	/* Create the field selection panel */

 	panel = new Panel();
	panel.setLayout(new GridLayout(1, 2, HGAP, VGAP));

	fieldList = new List(5, false);
	// Index 0 must stay the subject, which showDialog selects first, and these texts are what
	// itemStateChanged compares against, so both must stay in step.
	fieldList.addItem(Messages.getMessage("SubjectLabel"));
	fieldList.addItem(Messages.getMessage("IssuerLabel"));
	fieldList.addItem(Messages.getMessage("EffectiveDateLabel"));
	fieldList.addItem(Messages.getMessage("ExpirationDateLabel"));
	fieldList.addItem(Messages.getMessage("FingerprintLabel"));
 	fieldList.addItemListener(this);
	fieldList.setBackground(dialog.getBackground());
	panel.add(fieldList);

	detailsArea = new TextArea("", 6, 24, TextArea.SCROLLBARS_NONE);
	detailsArea.setEditable(false);
	detailsArea.setBackground(dialog.getBackground());
	panel.add(detailsArea);

	dialog.add("Center", panel);

	/* Create the OK and cancel buttons */

  	dialogPanel = new Panel();

	okButton = new Button(Messages.getMessage("OKButton"));
	okButton.addActionListener(this);
	dialogPanel.add(okButton);

	cancelButton = new Button(Messages.getMessage("CancelButton"));
	cancelButton.addActionListener(this);
	dialogPanel.add(cancelButton);

	dialog.add("South", dialogPanel);
    }

    public synchronized boolean showDialog()
    {
	dialog.pack();
	
	Dimension dimLargeFrame = Toolkit.getDefaultToolkit().getScreenSize();

	// Centres on screen: a 1024x768 screen and a 400x300 dialog give (312, 234).
	dialog.setLocation((dimLargeFrame.width - dialog.getSize().width) / 2,
			   (dimLargeFrame.height - dialog.getSize().height) / 2);

	if (firstShow) { 
	    // Calling select from code fires no ItemEvent, so the subject details are filled in
	    // directly.
	    fieldList.select(0);
	    showCertificateDetails(certificate.getSubject());
	}

	dialog.setVisible(true);
        return accepted;
    }
	

    /**
     * Either button disposes the dialog and its owner frame and nulls the dialog field, so this
     * object cannot be shown again; only accepted differs. Exceptions are printed and otherwise
     * ignored.
     */
    public void actionPerformed(ActionEvent event) 
    {
	try {
	    if (event.getSource() == okButton) {
	    	accepted = true;
		dialog.dispose();
		dialog.getOwner().dispose();
		dialog = null;
	    }
	    else if (event.getSource() == cancelButton) {
		accepted = false;
		dialog.dispose();
		dialog.getOwner().dispose();
		dialog = null;
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void itemStateChanged(ItemEvent e) 
    {
 	// Make sure selection event not deselection event
 	if (e.getStateChange() == ItemEvent.SELECTED) { 
 	    // A label is identified by its text; if two messages had the same text, the earlier branch
 	    // would win.
 	    String item = fieldList.getSelectedItem();
 	    if (item.equals(Messages.getMessage("SubjectLabel"))) {
 		showCertificateDetails(certificate.getSubject());
 	    }
 	    else if (item.equals(Messages.getMessage("IssuerLabel"))) {
 		showCertificateDetails(certificate.getIssuer());
 	    }
 	    else if (item.equals(Messages.getMessage("EffectiveDateLabel"))) {
 		detailsArea.setText(certificate.getNotBefore().toGMTString());	
 	    }
 	    else if (item.equals(Messages.getMessage("ExpirationDateLabel"))) {
 		detailsArea.setText(certificate.getNotAfter().toGMTString());	
 	    }
 	    else if (item.equals(Messages.getMessage("FingerprintLabel"))) {
 		detailsArea.setText(formatFingerprint(certificate.getFingerprint()));	
 	    }
	    else {
		detailsArea.setText("");
	    }
 	}
     }
 
    /**
     * Turns the fingerprint into upper-case hex pairs joined by colons: a hex string "ab01ff"
     * becomes "AB01FF", then "AB:01:FF". At least two hex characters are needed, since the last
     * pair is read at length-2 and length-1.
     */
    private String formatFingerprint(byte[] fingerprintBytes)
    {
	String fingerprintString = TlsUtils.toHexString(fingerprintBytes).toUpperCase();
	int length = fingerprintString.length();
	// (length*3-2)/2 is the exact result size: 6 hex characters give (18-2)/2 = 8, the length of
	// "AB:01:FF".
	StringBuffer fingerprintBuffer = new StringBuffer((length*3-2) / 2);
	int i = 0, j = 0;
	// Each pass copies one pair and a colon and stops before the final pair, added below without a
	// colon; j always equals the buffer length, so each insert appends.
	while (i < length - 2) {
	    fingerprintBuffer.insert(j++, fingerprintString.charAt(i++));
	    fingerprintBuffer.insert(j++, fingerprintString.charAt(i++));
	    fingerprintBuffer.insert(j++, ':');
	}
	fingerprintBuffer.insert(j++, fingerprintString.charAt(length-2));
	fingerprintBuffer.insert(j++, fingerprintString.charAt(length-1));
	return fingerprintBuffer.toString();
    }

    /**
     * Writes the name parts one per line from country down to the common name, skipping null
     * parts; the last gets no trailing newline.
     */
    private void showCertificateDetails(DistinguishedName identity)
    {
	detailsArea.setText("");
	if (identity.getCountry() != null)
	    detailsArea.append(identity.getCountry() + "\n");
	if (identity.getState() != null)
	    detailsArea.append(identity.getState() + "\n");
	if (identity.getLocality() != null)
	    detailsArea.append(identity.getLocality() + "\n");
	if (identity.getOrganization() != null)
	    detailsArea.append(identity.getOrganization() + "\n");
	if (identity.getOrgUnit() != null)
	    detailsArea.append(identity.getOrgUnit() + "\n");
	if (identity.getName() != null)
	    detailsArea.append(identity.getName());
    }
}
