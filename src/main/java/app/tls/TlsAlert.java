/*
 * Holds a TLS alert as a level code and a description code, and converts it to and from two bytes,
 * with the level first. The constants name the known codes. toString turns them into words and
 * uses unknown for any other value.
 */
package app.tls;

import app.DerEncodable;
import app.TlsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TlsAlert implements DerEncodable{
	public static final int ALERT_LEVEL_WARNING = 1;
	public static final int ALERT_LEVEL_FATAL = 2;

	public static final int ALERT_CLOSE_NOTIFY = 0;
	public static final int ALERT_UNEXPECTED_MESSAGE = 10;
	public static final int ALERT_BAD_RECORD_MAC = 20;
	public static final int ALERT_DECOMPRESSION_FAILURE = 30;
	public static final int ALERT_HANDSHAKE_FAILURE = 40;
	public static final int ALERT_NO_CERTIFICATE = 41;
	public static final int ALERT_BAD_CERTIFICATE = 42;
	public static final int ALERT_UNSUPPORTED_CERTIFICATE = 43;
	public static final int ALERT_CERTIFICATE_REVOKED = 44;
	public static final int ALERT_CERTIFICATE_EXPIRED = 45;
	public static final int ALERT_CERTIFICATE_UNKNOWN = 46;
	public static final int ALERT_ILLEGAL_PARAMETER = 47;
	
	/**
	 * decode fills each field from one unsigned byte, so after decoding both range from 0 to 255.
	 */
	int level, description;
	
	/**
	 * Leaves level and description at 0, which toString renders as unknown close_notify until
	 * decode runs.
	 */
	TlsAlert() {
	}
	
	TlsAlert(int level, int description) {
		this.level = level;
		this.description = description;
	}
	
	/**
	 * OutputStream.write(int) keeps only the low 8 bits, so a description of 296 would be written
	 * as 40.
	 */
	public void encode(OutputStream os) throws IOException {
		os.write(level);
		os.write(description);	
	}
	
	public void decode(InputStream is) throws IOException {
		level = TlsUtils.readUint8(is);
		description = TlsUtils.readUint8(is);
	}

	/**
	 * Fixed at the two bytes that encode writes.
	 */
	public int encodedLength() {
		return 2;
	}

	/**
	 * Each code is looked up on its own. Level 2 with description 40 gives fatal
	 * handshake_failure, and level 3 with description 0 gives unknown close_notify.
	 */
	public String toString() {
		String levelStr;
		String descriptionStr;
		
		// Level
		switch(level) {
		case ALERT_LEVEL_WARNING:
			levelStr = "warning";
			break;
		case ALERT_LEVEL_FATAL:
			levelStr = "fatal";
			break;
		default:
			levelStr = "unknown";
			break;
		}
		// Description
		switch(description) {
		case ALERT_CLOSE_NOTIFY:
			descriptionStr = "close_notify";
			break;
		case ALERT_UNEXPECTED_MESSAGE:
			descriptionStr = "unexpected_message";
			break;
		case ALERT_BAD_RECORD_MAC:
			descriptionStr = "bad_record_mac";
			break;
		case ALERT_DECOMPRESSION_FAILURE:
			descriptionStr = "decompression_failure";
			break;
		case ALERT_HANDSHAKE_FAILURE:
			descriptionStr = "handshake_failure";
			break;
		case ALERT_NO_CERTIFICATE:
			descriptionStr = "no_certificate";
			break;
		case ALERT_BAD_CERTIFICATE:
			descriptionStr = "bad_certificate";
			break;
		case ALERT_UNSUPPORTED_CERTIFICATE:
			descriptionStr = "unsupported_certificate";
			break;
		case ALERT_CERTIFICATE_REVOKED:
			descriptionStr = "certificate_revoked";
			break;
		case ALERT_CERTIFICATE_EXPIRED:
			descriptionStr = "certificate_expired";
			break;
		case ALERT_CERTIFICATE_UNKNOWN:
			descriptionStr = "certificate_unknown";
			break;
		case ALERT_ILLEGAL_PARAMETER:
			descriptionStr = "illegal_parameter";
			break;
		default:
			descriptionStr = "unknown";
			break;
		}
		
		// Conversion
		return levelStr + " " + descriptionStr;
	}
}
