/*
 * Holds a certificate chain carried in a handshake message, and encodes, decodes and checks it.
 * readBody parses a 24-bit list length and then each entry as a ValidationStep. It then calls
 * validate, which asks the verifier in context.params for a result and turns every failure into a
 * fatal alert plus an IOException. writeBody and getBodyLength must agree on the layout: a 3-byte
 * message length, a 3-byte list length and a 3-byte length before each entry. Index 0 is treated
 * as the end-entity certificate, and the last index is the one matched against trusted
 * fingerprints.
 */
package app.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import app.Digest;
import app.PrivateKeyHolder;
import app.PublicKeyHolder;
import app.TlsUtils;
import app.ValidationStep;

public class Certificate extends HandshakeBody implements Serializable {
	static final long serialVersionUID = -1791797260207310785L;
	/**
	 * Transient, so a deserialized instance has no context; readBody, validate and isTrusted
	 * dereference it and need one set.
	 */
	transient SessionState2 context;
	private boolean isClient;
	public Vector certificates;
	public PrivateKeyHolder certificateStore;

	public Certificate() {
		this(null, false);
	}

	public Certificate(SessionState2 context, boolean isClient) {
		this.context = context;
		this.isClient = isClient;
		certificates = new Vector();
	}

	public void writeBody(OutputStream out) throws IOException {
		// getBodyLength counts both 3-byte headers, so subtracting 3 gives the message length and
		// subtracting 6 gives the list length. With entries of 100 and 200 bytes the body is 6 +
		// 103 + 203 = 312, written as 309 then 306.
		TlsUtils.writeUint24(getBodyLength() - 3, out);
		TlsUtils.writeUint24(getBodyLength() - 6, out);
		Enumeration enumeration = certificates.elements();
		while (enumeration.hasMoreElements()) {
			ValidationStep step = (ValidationStep) enumeration.nextElement();
			TlsUtils.writeUint24(step.getLength(), out);
			step.writeTo(out);
		}
	}

	public void readBody(InputStream in) throws IOException {
		// The outer message length is read and discarded. The list length that follows bounds
		// parsing, because entries are read from a buffer holding exactly that many bytes.
		TlsUtils.readUint24(in);
		byte[] netEncoded = new byte[TlsUtils.readUint24(in)];
		TlsUtils.readFully(netEncoded, in);
		ByteArrayInputStream bais = new ByteArrayInputStream(netEncoded);
		while (bais.available() > 0) {
			// Each entry's own length is skipped; ValidationStep reads its encoding from the
			// buffer, and the loop stops once the buffer is drained.
			TlsUtils.readUint24(bais);
			try {
				ValidationStep step = new ValidationStep(bais);
				certificates.addElement(step);
			} catch (IOException e) {
				context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_BAD_CERTIFICATE);
				context.socket.flush();
				throw new IOException(e.toString());
			}
		}
		// Validation runs right after parsing, so a received chain that fails never returns
		// normally from readBody.
		validate();
	}

	public void validate() throws IOException {
		switch (context.params.certificateVerifier.verify(isClient, this,
				context.socket)) {
		case CertificateVerifier.RESULT_OK:
			return;
		case CertificateVerifier.RESULT_BAD_CERTIFICATE:
			context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_BAD_CERTIFICATE);
			context.socket.flush();
			throw new IOException("Certificate is invalid");
		case CertificateVerifier.RESULT_UNSUPPORTED:
			context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_UNSUPPORTED_CERTIFICATE);
			context.socket.flush();
			throw new IOException("Certificate is unsupported");
		case CertificateVerifier.RESULT_REVOKED:
			context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_CERTIFICATE_REVOKED);
			context.socket.flush();
			throw new IOException("Certificate has been revoked");
		case CertificateVerifier.RESULT_EXPIRED:
			context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_CERTIFICATE_EXPIRED);
			context.socket.flush();
			throw new IOException("Certificate has expired");
		}
		// Any verifier result not matched by a case above ends here with a certificate_unknown
		// alert.
		context.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_CERTIFICATE_UNKNOWN);
		context.socket.flush();
		throw new IOException("Unknown error processing certificate");
	}

	public int getBodyLength() {
		int l = 6;
		Enumeration enumeration = certificates.elements();
		while (enumeration.hasMoreElements()) {
			ValidationStep step = (ValidationStep) enumeration.nextElement();
			l += 3 + step.getLength();
		}
		return l;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(certificates.size()
				+ " certificate(s):\n");
		Enumeration enumeration = certificates.elements();
		while (enumeration.hasMoreElements()) {
			ValidationStep step = (ValidationStep) enumeration.nextElement();
			buffer.append(TlsUtils.toHexString(step.getFingerprint()) + "\n");
			buffer.append("\t" + step + "\n");
		}
		return buffer.toString();
	}

	public PublicKeyHolder getPublicKey() {
		return getEndEntityCertificate().getPublicKey();
	}

	public ValidationStep getEndEntityCertificate() {
		// Vector.elementAt throws ArrayIndexOutOfBoundsException when the list is empty;
		// getLastCertificate behaves the same way.
		return (ValidationStep) certificates.elementAt(0);
	}

	public PrivateKeyHolder getCertificateStore() {
		return certificateStore;
	}

	public ValidationStep getLastCertificate() {
		return (ValidationStep) certificates.elementAt(certificates.size() - 1);
	}

	public boolean matchesAnyHash(byte[][] array) {
		// Only the fingerprint of the last certificate in the list is compared. A null array
		// yields false, and the first equal entry ends the search.
		boolean trusted = false;
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (Digest.arraysEqual(getLastCertificate().getFingerprint(), array[i])) {
					trusted = true;
					break;
				}
			}
		}
		return trusted;
	}

	public boolean isTrusted() {
		return matchesAnyHash(context.params.certificateList);
	}
}
