/*
 * Maps a numeric suite code to its parameters: a separate cipher object for the client and for the
 * server side, the MAC type, key material sizes, IV size, key exchange and the required server
 * certificate type. The constructor runs configure once, so each instance describes one fixed
 * suite and owns its own cipher objects. supportsCertificate checks a certificate's public key
 * algorithm against the suite. toString renders the settings. The static pad tables hold fixed
 * padding bytes for each MAC type.
 */
package app.tls;

import app.ArcfourCipher;
import app.BlockCipherState;
import app.Cipher;
import app.DesEngine;
import app.NullCipher;
import app.TlsUtils;

/**
 * This class contains the definition of the Cipher Suites and the necessary parameters used to read/write data
 * 
 * Each suite holds one client and one server cipher, its MAC algorithm, key material sizes,
 * IV size, key exchange and the server certificate type it requires.
 * 
 * The server certificate type is used to check that a received server certificate
 * matches the format required for the key exchange.
 */
class CipherSuite {
	
	/**
	 * Suite codes that the constructor accepts; configure compares against plain integer literals
	 * with the same values.
	 */
	public static final short CIPHER_CODE_0 = (short)0x0000;	
	public static final short CIPHER_CODE_1 = (short)0x0001;
	public static final short CIPHER_CODE_2 = (short)0x0002;
	public static final short CIPHER_CODE_3 = (short)0x0003;
	public static final short CIPHER_CODE_4 = (short)0x0004;
	public static final short CIPHER_CODE_5 = (short)0x0005;
	public static final short CIPHER_CODE_8 = (short)0x0008;
	public static final short CIPHER_CODE_9 = (short)0x0009;
	public static final short CIPHER_CODE_10 = (short)0x000A;
	public static final short CIPHER_CODE_17 = (short)0x0011;
	public static final short CIPHER_CODE_18 = (short)0x0012;
	public static final short CIPHER_CODE_19 = (short)0x0013;
	public static final short CIPHER_CODE_20 = (short)0x0014;
	public static final short CIPHER_CODE_21 = (short)0x0015;
	public static final short CIPHER_CODE_22 = (short)0x0016;
	public static final short CIPHER_CODE_23 = (short)0x0017;
	public static final short CIPHER_CODE_24 = (short)0x0018;
	public static final short CIPHER_CODE_25 = (short)0x0019;
	public static final short CIPHER_CODE_26 = (short)0x001A;
	public static final short CIPHER_CODE_27 = (short)0x001B;
	
	/**
	 * MAC_NULL, MAC_MD5 and MAC_SHA also serve as indexes into HASH_PAD_LENGTHS, INNER_PADS,
	 * OUTER_PADS and the MAC name table in toString.
	 */
	public static final int MAC_NULL = 0;
	public static final int MAC_MD5 = 1;
	public static final int MAC_SHA = 2;
	public static final int MAC_TYPE_3 = 3;
	
	/**
	 * These values index the key exchange name table in toString.
	 */
	public static final int KEY_EXCHANGE_NULL = 0;
	public static final int KEY_EXCHANGE_RSA = 1;
	public static final int KEY_EXCHANGE_DH = 2;
	
	// whether the suite is exportable
	public boolean exportable;
	/**
	 * Holds the code as passed in, narrowed to 16 bits.
	 */
	public short cipherSuite;
	public Cipher clientCipher, serverCipher;
	/**
	 * Sizes are byte counts. In the configured suites, keyMaterialSize equals expKeyMaterialSize
	 * unless the suite is exportable; there keyMaterialSize is 5 and expKeyMaterialSize is 8 or
	 * 16, and both are 0 for codes 0 to 2. ivSize is 8 for block ciphers and 0 for stream and null
	 * ciphers.
	 */
	public int macAlgorithm, expKeyMaterialSize, keyMaterialSize, ivSize, serverCertType, keyExchange;

	/**
	 * Default constructor. Initializes to the null cipher suite
	 */
	public CipherSuite() {
		// Code 0 selects no encryption, no MAC and no key exchange.
		this(0);
	}
	
	/**
	 * Constructor that initializes the suite with the value given as parameter
	 * @param suite cipher suite code
	 */
	public CipherSuite(int suite) {
		this.configure(suite);
	}
	
	/**
	 * Sets every field through a chain of equality tests on the code. A code with no branch, such
	 * as 6, 11 or anything above 27, leaves all fields at their Java defaults: false, 0 and null
	 * ciphers.
	 */
	private void configure(int suite) {

		// The cast keeps only the low 16 bits. For example, 0x10001 is stored as 1, while the
		// tests below still compare the full int, so no branch matches.
		cipherSuite = (short)suite;
		
		// Codes 0, 1 and 2 all use NullCipher. Codes 1 and 2 differ from 0 by requiring an RSA
		// certificate, RSA key exchange and an MD5 or SHA MAC.
		if (suite == 0) { 
			exportable =  true;
			macAlgorithm =  MAC_NULL;
			keyExchange = KEY_EXCHANGE_NULL;
			serverCertType = 0;
			ivSize =  0;
			keyMaterialSize =  0;
			expKeyMaterialSize =  0;
			clientCipher =  new NullCipher();
			serverCipher =  new NullCipher();
		} 
		else if (suite == 1) {
			exportable =  true;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_MD5;
			ivSize =  0;
			keyMaterialSize =  0;
			expKeyMaterialSize =  0;
			clientCipher =  new NullCipher();
			serverCipher =  new NullCipher();
		} 
		else if (suite == 2) {
			exportable =  true;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_SHA;
			ivSize =  0;
			keyMaterialSize =  0;
			expKeyMaterialSize =  0;
			clientCipher =  new NullCipher();
			serverCipher =  new NullCipher();
		} 
		else if (suite == 3) {
			exportable =  true;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_MD5;
			// Here keyMaterialSize is 5 against an expKeyMaterialSize of 16. Code 4 below uses 16
			// and 16 and differs from this suite otherwise only in exportable.
			keyMaterialSize = 5;
			expKeyMaterialSize =  16;
			ivSize =  0;
			clientCipher =  new ArcfourCipher();
			serverCipher =  new ArcfourCipher();
		} 
		else if (suite == 4) {
			exportable =  false;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_MD5;
			keyMaterialSize =  16;
			expKeyMaterialSize =  16;
			ivSize =  0;
			clientCipher =  new ArcfourCipher();
			serverCipher =  new ArcfourCipher();
		} 
		else if (suite == 5) {
			exportable =  false;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  16;
			expKeyMaterialSize =  16;
			ivSize =  0;
			clientCipher =  new ArcfourCipher();
			serverCipher =  new ArcfourCipher();
		} 
		else if (suite == 8) {
			exportable =  true;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  5;
			expKeyMaterialSize =  8;
			ivSize =  8;
			// Each direction gets its own instance, so client and server never share cipher state;
			// block-cipher suites use an 8-byte IV.
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 9) {
			exportable =  false;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  8;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 10) {
			exportable =  false;
			serverCertType = 1;
			keyExchange = KEY_EXCHANGE_RSA;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  24;
			expKeyMaterialSize =  24;
			ivSize =  8;
			// Codes 10, 22, 19 and 27 pair DesEngine with 24 bytes of key material. The
			// BlockCipherState suites use 8 bytes, or 5 when exportable.
			clientCipher =  new DesEngine(BlockCipherState.MODE_CBC);
			serverCipher =  new DesEngine(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 20) {
			exportable =  true;
			// Codes 17 to 27 all use DH key exchange. They differ in serverCertType: 1 for codes
			// 20 to 22, 3 for 17 to 19, and 0 for 23 to 27.
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 1;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  5;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 21) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 1;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  8;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 22) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 1;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  24;
			expKeyMaterialSize =  24;
			ivSize =  8;
			clientCipher =  new DesEngine(BlockCipherState.MODE_CBC);
			serverCipher =  new DesEngine(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 17) {
			exportable =  true;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 3;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  5;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 18) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 3;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  8;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 19) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 3;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  24;
			expKeyMaterialSize =  24;
			ivSize =  8;
			clientCipher =  new DesEngine(BlockCipherState.MODE_CBC);
			serverCipher =  new DesEngine(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 23) {
			exportable =  true;
			keyExchange = KEY_EXCHANGE_DH;
			// A serverCertType of 0 makes supportsCertificate accept any certificate.
			serverCertType = 0;
			macAlgorithm =  MAC_MD5;
			keyMaterialSize =  5;
			expKeyMaterialSize =  16;
			ivSize =  0;
			clientCipher =  new ArcfourCipher();
			serverCipher =  new ArcfourCipher();
		} 
		else if (suite == 24) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 0;
			macAlgorithm =  MAC_MD5;
			keyMaterialSize =  16;
			expKeyMaterialSize =  16;
			ivSize =  0;
			clientCipher =  new ArcfourCipher();
			serverCipher =  new ArcfourCipher();
		} 
		else if (suite == 25) {
			exportable =  true;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 0;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  5;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 26) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 0;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  8;
			expKeyMaterialSize =  8;
			ivSize =  8;
			clientCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
			serverCipher =  new BlockCipherState(BlockCipherState.MODE_CBC);
		} 
		else if (suite == 27) {
			exportable =  false;
			keyExchange = KEY_EXCHANGE_DH;
			serverCertType = 0;
			macAlgorithm =  MAC_SHA;
			keyMaterialSize =  24;
			expKeyMaterialSize =  24;
			ivSize =  8;
			clientCipher =  new DesEngine(BlockCipherState.MODE_CBC);
			serverCipher =  new DesEngine(BlockCipherState.MODE_CBC);
		}
	}


	// server certificate types: 0 = anonymous, 1 = RSA, 3 = DSA
	public boolean supportsCertificate(Certificate cert) {
		// Type 0 returns true before cert is touched, so cert is read only for types 1 and 3. Any
		// other type gives false, and the algorithm name must match exactly, including case.
		return (serverCertType == 0 ||
				(serverCertType == 1 && cert.getPublicKey().algorithm().equals("RSA")) ||
				(serverCertType == 3 && cert.getPublicKey().algorithm().equals("DSA")));
	}

	/**
	 * @return A String with a textual description of the cipher suite
	 */
	public String toString() {

		// These tables are indexed directly by the field values. certs keeps an entry at index 2
		// so that type 3 lands on DSA.
		String[] macs = {"NULL", "MD5", "SHA"};
		String[] keys = {"NULL", "RSA", "DH"};
		String[] certs = {"ANON", "RSA", "DH", "DSA"};

		// The code is printed in hex without padding: code 10 gives 0xa and code 27 gives 0x1b.
		// The ciphers print through their own toString.
		return "cipherSuite = 0x" + Integer.toString(cipherSuite,16) +
		", clientCipher = " + clientCipher + ", serverCipher = " + 
		serverCipher + ", MACalgorithm = " + macs[macAlgorithm] + 
		", keyMaterial = " + keyMaterialSize + ", expKeyMaterial = " + 
		expKeyMaterialSize + ", IVsize = " + ivSize + ", keyExchange = "
		+ keys[keyExchange] + ", serverCertType = " + certs[serverCertType] +
		", isExportable = " + exportable; 
	}

	/**
	 * MAC padding: inner pads filled with 0x36 and outer pads filled with 0x5c,
	 * 48 bytes for MD5 and 40 bytes for SHA
	 */

	public static final int[] HASH_PAD_LENGTHS = { 0, //MAC_NULL
		16, //MD5
	20}; //SHA

	/**
	 * Each pad array is sized from HASH_PAD_LENGTHS, which its field initializer has already set.
	 * The MAC_NULL slot is never allocated and stays null.
	 */
	public static byte[][] INNER_PADS = new byte[3][]; // one entry per MAC type
	static {
		INNER_PADS[MAC_MD5] = new byte [HASH_PAD_LENGTHS[MAC_MD5]*3];
		INNER_PADS[MAC_SHA] = new byte [HASH_PAD_LENGTHS[MAC_SHA]*2];
	}	
	public static byte[][] OUTER_PADS = new byte[3][];
	static {
		OUTER_PADS[MAC_MD5] = new byte [HASH_PAD_LENGTHS[MAC_MD5]*3];
		OUTER_PADS[MAC_SHA] = new byte [HASH_PAD_LENGTHS[MAC_SHA]*2];
		
		// The filling is done in this block because static initializers run in source order, so
		// both INNER_PADS arrays already exist here.
		TlsUtils.fill(INNER_PADS[MAC_MD5], (byte)0x36);
		TlsUtils.fill(OUTER_PADS[MAC_MD5], (byte)0x5c);
		TlsUtils.fill(INNER_PADS[MAC_SHA], (byte)0x36);
		TlsUtils.fill(OUTER_PADS[MAC_SHA], (byte)0x5c);
	}

}
