package com.lorranix.tta.webservices.client.views;

import com.jalnotor.cid.common.Base64;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to encode or decode HTTP proxy user:password strings.
 */
public class SgdPasswd  {

	// Constants
	private static final String BUNDLE = "com.lorranix.tta.webservices.client.views.Resources";
	private static final String SGDACCESS = "sgdaccess";

	// Static member variables
	private static ResourceBundle sm_Resources = null;

    /**
     * The main entry point for the SgdPasswd encode/decode utility.
     * 
     * @param argv REQUIRED, must specify command line option and parameter.
     */
	public static void main(String[] argv) {
		// Exactly two arguments are accepted. Base64 is a reversible encoding, so --decode returns
		// the original name:passwd text.
		if ((argv.length == 2) && 
			(argv[0].equals("--encode"))) {
			// getBytes() and new String() use the platform default charset.
			System.out.println(Base64.encode(argv[1].getBytes()));
		} else if ((argv.length == 2) && 
				   (argv[0].equals("--decode"))) {
			System.out.println((new String(Base64.decode(argv[1]))));
		} else {
			System.out.println("Usage: SgdPasswd --encode name:passwd");
		}
	}

	/**
	 * Method to return the decoded proxy user name.
	 */
	public static String getProxyUser() {
		String values[] = new String[2];
		values[1] = null;
		values[0] = null;
		// Every call reads the bundle and decodes it again.
		if (getDecodedStrings(values)) {
			return values[0];
		}
		// The result is "" when no entry is found or the decoded text has no user part.
		return "";
	}

	/**
	 * Method to return the decoded proxy password.
	 */
	public static String getProxyPass() {
		String values[] = new String[2];
		values[1] = null;
		values[0] = null;
		if (getDecodedStrings(values)) {
			return values[1];
		}
		return "";
	}
	
	/**
	 * Method to return the encoded HTTP proxy authentication data.
	 * This is stored in the Resources bundle.
	 * 
	 * @return the encoded string, or an empty string if not found.
	 */
	protected static String getEncodedString() {
		String returnedStr = "";
		try {
			// If the bundle is missing, the result is "".
			sm_Resources = ResourceBundle.getBundle(BUNDLE);
			@SuppressWarnings("rawtypes")
			Enumeration en = sm_Resources.getKeys();
			while (en.hasMoreElements()) {
				String  key = en.nextElement().toString();
				// The key is matched without regard to case, and the first match wins.
				if (key.equalsIgnoreCase(SGDACCESS)) {
					returnedStr = sm_Resources.getString(key);
					break;
				}
			}
		} catch (MissingResourceException mre) {
		}
		return returnedStr;
	}

	/**
	 * Method to get the decoded user name and password.
	 */
	protected static boolean getDecodedStrings(String values[]) {
		boolean ok = false;
		String encoded = getEncodedString();
		if ((encoded != null)) {
			String decoded = new String(Base64.decode(encoded));
			int offset = decoded.indexOf(":");
			// Requiring offset > 0 means a non-empty user name. Only the first colon splits, so
			// "user:pa:ss" gives the user "user" and the password "pa:ss".
			if (offset > 0) {
				values[0] = decoded.substring(0, offset);
				values[1] = decoded.substring(offset + 1);
				ok = true;
			}
		}
		return ok;
	}
}
