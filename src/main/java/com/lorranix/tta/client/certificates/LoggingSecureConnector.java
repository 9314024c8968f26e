package com.lorranix.tta.client.certificates;

import java.io.IOException;

import app.ValidationStep;
import com.lorranix.tta.client.messages.Messages;

public class LoggingSecureConnector extends SecureConnector {

	public LoggingSecureConnector() throws IOException {
		super();
	}
	
	protected void logMessage(String msg) {
		Messages.logLine(msg);
	}
	
	/** hook to ask user of root certificate is acceptable
	 * @return true if accepted
	 */
	protected boolean acceptCa(ValidationStep step) {
		CertificateDialog certDialog = new CertificateDialog(step);
		return certDialog.showDialog();
	}


}
