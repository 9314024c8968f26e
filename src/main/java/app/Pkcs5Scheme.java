/*
 * Password-based encryption for the PKCS#5 v1 modes (MD2 or MD5 with DES) and the PKCS#12 SHA-1
 * modes (RC4 or triple DES), selected by the mode field. encrypt and decrypt pick the V1 path,
 * which derives key and IV from a repeated MD2/MD5 hash, or the V2 path, which derives them with
 * the static deriveKey. That same deriveKey also supplies Pkcs12Pfx with its MAC key. This object
 * serves as the cipher's padding through pad and unpad. Its ASN.1 parameters (salt and count) are
 * cached in cachedEncoding, which setMode, setSalt and setIterationCount clear and parseParameters
 * fills with the received sequence.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Integer;
import app.asn1.Asn1Value;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/** 
 * Password-based encryption following the PKCS#5 and PKCS#12 schemes.
 */


public class Pkcs5Scheme extends Digest2 implements Asn1Value, Serializable {

	/**
	 * Mode constants are contiguous from -2 to 4, which modeName relies on when indexing its name
	 * table.
	 */
	public static final int MODE_NONE		= -2;
	public static final int MODE_MD2_DES	= -1;
	public static final int MODE_MD5_DES	= 0;
	public static final int MODE_SHA_128RC4	= 1;
	public static final int MODE_SHA_40RC4	= 2;
	public static final int MODE_SHA_3DES	= 3;
	public static final int MODE_SHA_2DES	= 4;

	private int mode;
	/**
	 * Not serialized, because it is transient, and not part of the encoding, which is why
	 * setPassword leaves cachedEncoding alone.
	 */
	private transient String password;
	private byte[] salt;
	private int iterationCount;
	
	/**
	 * Parameter sequence built by getEncoding or received by parseParameters; null means it must
	 * be rebuilt.
	 */
	private Asn1Value cachedEncoding;
	
	public Pkcs5Scheme() {
		this(MODE_MD5_DES);
	}
	
	public Pkcs5Scheme(int mode) {
		setMode(mode);
		setIterationCount(100);
	}
	
	public Pkcs5Scheme(int mode, int count, RandomSource rng) {
		setMode(mode);
		setIterationCount(count);

		// Salt length depends on the family: 8 bytes for the MD2/MD5 DES modes and 20 bytes for
		// the SHA modes.
		int saltLength = 0;
		switch (this.mode) {
		case MODE_MD2_DES:
		case MODE_MD5_DES:		saltLength = 8;		break;
		case MODE_SHA_128RC4:
		case MODE_SHA_40RC4:
		case MODE_SHA_3DES:
		case MODE_SHA_2DES:		saltLength = 20;	break;
		}

		byte[] salt = new byte[saltLength];
		rng.nextBytes(salt);
		setSalt(salt);
	}

	public Pkcs5Scheme(int mode, RandomSource rng) {
		this(mode, 100, rng);
	}
	
	public Pkcs5Scheme(byte[] passwordBytes, byte[] salt, int count, int mode) {
		
		setPasswordBytes(passwordBytes);
		setSalt(salt);
		setIterationCount(count);
		setMode(mode);
		
	}
	
	public Pkcs5Scheme(byte[] passwordBytes, byte[] salt, int count) {
		this(passwordBytes, salt, count, MODE_MD5_DES);
	}
	

	public byte[] pad(byte[] bytes, int blockSize) throws CryptoException {
		if (blockSize < 0 || blockSize > 255)
			throw new CryptoException("Block size has to be between 0 and 255");

		// The pad length always lies between 1 and blockSize, and every padding byte equals that
		// length. With blockSize 8, 13 bytes gain three 0x03 bytes to reach 16, while 16 bytes
		// gain eight 0x08 bytes.
		byte[] padded = new byte[blockSize - (bytes.length % blockSize)];
		TlsUtils.fill(padded, (byte) padded.length);
		
		byte[] result = new byte[bytes.length + padded.length];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		System.arraycopy(padded, 0, result, bytes.length, padded.length);
		
		return result;
	}
	
	public byte[] unpad(byte[] padded) throws CryptoException {
		
		// The last byte gives the padding length. Empty input yields 0 and is rejected, as is a
		// length larger than the array. Each trailing byte must equal that length; for example, a
		// data block ending 03 03 03 loses 3 bytes.
		int paddingLength = padded.length == 0 ? 0 : padded[padded.length - 1] & 0xff;
		if (paddingLength == 0 || paddingLength > padded.length)
			throw new CryptoException("Invalid padding string");
		for (int i = padded.length - paddingLength; i < padded.length; i++)
			if (padded[i] != paddingLength)
				throw new CryptoException("Invalid padding string");
		
		byte[] result = new byte[padded.length - paddingLength];
		System.arraycopy(padded, 0, result, 0, result.length);
		
		return result;

	}

	/**
	 * The two PKCS#5 v1 modes take the MD-based derivation; all remaining modes go through the
	 * PKCS#12 deriveKey path.
	 */
	public byte[] encrypt(byte[] bytes) {
		if (mode == MODE_MD2_DES || mode == MODE_MD5_DES)
			return encryptV1(bytes);
		else return encryptV2(bytes);
	}
	
	private byte[] encryptV1(byte[] bytes) {
		Digest digest;
		digest = mode == MODE_MD5_DES ? (Digest) new MD5Digest() : (Digest) new MD2Digest();

		// The first 16 bytes of the digest hold the DES key (bytes 0 to 7) followed by the IV
		// (bytes 8 to 15).
		byte[] derivedKey = new byte[16];			// concatenated key + IV
		digest.updateAscii(password);
		digest.update(salt);
		digest.finish();
		
		System.arraycopy(digest.digest, 0, derivedKey, 0, derivedKey.length);
		// The first hash counts as one iteration, so a count of 100 applies 99 more rehashes of
		// those 16 bytes, and a count of 1 applies none.
		for (int i = 0; i < iterationCount - 1; i++) {
			digest.reset();
			digest.update(derivedKey);
			digest.finish();
			System.arraycopy(digest.digest, 0, derivedKey, 0, derivedKey.length);
		}

		byte[] key = new byte[8];
		byte[] iv = new byte[8];

		System.arraycopy(derivedKey, 0, key, 0, 8);
		System.arraycopy(derivedKey, 8, iv, 0, 8);
		
		try {
			BlockCipherState cipher = new BlockCipherState(BlockCipherState.MODE_CBC);
			cipher.setIv(iv);
			cipher.setKey(new KeyParameter(key));
			// This object is handed to the cipher as its padding; pad and unpad above implement
			// the 8-byte block padding.
			cipher.setPadding(this);
			return cipher.processBytes(bytes, 0, bytes.length, true);
		} catch (CryptoException ex) {
			throw new IllegalStateException(ex.toString());
		}

	}

	private byte[] encryptV2(byte[] bytes) {
		
		int keyLength = 0;
		int ivLength = 0;
		int digestAlgorithm = 0;
		
		// Every PKCS#12 mode here uses SHA-1 (1). Only the DES modes need an 8-byte IV; RC4 runs
		// without one.
		switch (mode) {
		case MODE_SHA_128RC4:	keyLength = 16; ivLength = 0; digestAlgorithm = 1;	break;
		case MODE_SHA_40RC4:	keyLength = 5;  ivLength = 0; digestAlgorithm = 1;	break;
		case MODE_SHA_3DES:		keyLength = 24; ivLength = 8; digestAlgorithm = 1;	break;
		case MODE_SHA_2DES:		keyLength = 16; ivLength = 8; digestAlgorithm = 1;	break;
		}
		
		// Key and IV come from the same password, salt and count but different diversifier ids (1
		// for the key, 2 for the IV), so they differ.
		byte[] key = deriveKey((byte) 1, keyLength, digestAlgorithm, password, salt, iterationCount);
		byte[] iv = null;
		if (ivLength != 0)
			iv = deriveKey((byte) 2, ivLength, digestAlgorithm, password, salt, iterationCount);

		Cipher cipher = null;
		try {
			switch (mode) {
			case MODE_SHA_128RC4:
			case MODE_SHA_40RC4:	cipher = new ArcfourCipher();	break;
			
			case MODE_SHA_3DES:		cipher = new DesEngine(BlockCipherState.MODE_CBC); break;
			
			case MODE_SHA_2DES:		{
				cipher = new DesEngine(BlockCipherState.MODE_CBC);
				// A 16-byte two-key value is stretched to the 24 bytes triple DES expects by
				// appending its first 8 bytes again, giving K1 K2 K1.
				byte[] newKey = new byte[24];
				System.arraycopy(key, 0, newKey, 0, 16);
				System.arraycopy(key, 0, newKey, 16, 8);
				key = newKey;
			} break;
			}
	
			cipher.setKey(new KeyParameter(key));
			// Only ciphers that take an IV receive one, so iv stays null for RC4.
			if (cipher instanceof IvCipher)
				((IvCipher) cipher).setIv(iv);
			cipher.setPadding(this);
			return cipher.processBytes(bytes, 0, bytes.length, true);
		} catch (CryptoException ex) {
			throw new IllegalStateException(ex.toString());
		}

	}
	
	/**
	 * PKCS#12-style derivation: a 64-byte block filled with id, followed by salt and password each
	 * repeated to a multiple of 64 bytes, is hashed iterations times per output block. After each
	 * block the working buffer is shifted so that the next block differs.
	 */
	public static byte[] deriveKey(byte id, int deriveLength, int digestAlgorithm, String password, byte[] salt, int iterations) {
		
		int digestLength = 0;
		int blockLength = 0;
		Digest digest = null;
		
		switch (digestAlgorithm) {
		case 5:		// MD5
			digest = new MD5Digest();
			digestLength = 16;
			blockLength = 64;
			break;
		case 1:		// SHA-1
			digest = new Sha1Digest();
			digestLength = 20;
			blockLength = 64;
			break;
		}
		
		byte[] hash = new byte[digestLength];
		
		/* Password as bytes, followed by two zero bytes */
		
		byte[] passwordByteArray = TlsUtils.toUtf16Bytes(password);
		byte[] passwordArray = new byte[passwordByteArray.length + 2];
		System.arraycopy(passwordByteArray, 0, passwordArray, 0, passwordByteArray.length);
		passwordArray[passwordArray.length - 2] = (byte) 0;
		passwordArray[passwordArray.length - 1] = (byte) 0;

		int passwordLength = passwordArray.length;

		/* Concatenate salt and password */
		
		int n = salt.length;
		byte[] diversifier = new byte[blockLength];
		TlsUtils.fill(diversifier, id);
		
		// Lengths round up to whole 64-byte blocks: a 20-byte salt fills 64 bytes as 20+20+20+4,
		// and an empty salt contributes nothing.
		int saltLength = (n == 0 ? 0 : (((n - 1) / blockLength) + 1) * blockLength);
		int passLength = (passwordLength == 0 ? 0 : (((passwordLength - 1) / blockLength) + 1) * blockLength);
		
		byte[] saltPass = new byte[saltLength + passLength];
		for (int j = 0; j < saltLength; j += n) {
			System.arraycopy(salt, 0, saltPass, j, Math.min(saltLength - j, n));
		}
		for (int j = saltLength; j < saltLength + passLength; j += passwordLength) {
			System.arraycopy(passwordArray, 0, saltPass, j, Math.min(saltPass.length - j, passwordLength));
		}
		
		/* Calculate hash */
		
		byte[] result = new byte[deriveLength];
		// Output is produced one digest at a time. For 24 bytes with SHA-1, the first pass
		// supplies 20 bytes and the second pass supplies 4.
		for (int i = 0; i < deriveLength; i += digestLength) {
			digest.reset();
			digest.update(diversifier);
			digest.update(saltPass);
			digest.finish();
			System.arraycopy(digest.digest, 0, hash, 0, digestLength);
			for (int k = 0; k < iterations - 1; k++) {
				digest.reset();
				digest.update(hash);
				digest.finish();
				System.arraycopy(digest.digest, 0, hash, 0, digestLength);
			}
			
			// The final digest is repeated to fill a 64-byte block, and that block plus one is
			// then added to each chunk of saltPass.
			byte[] hashBlock = new byte[blockLength];
			for (int k = 0; k < hashBlock.length; k += digestLength)
				System.arraycopy(digest.digest, 0, hashBlock, k, Math.min(hashBlock.length - k, digestLength));

			BigInteger hashBlockPlusOne = new BigInteger(1, hashBlock).add(BigInteger.valueOf(1));
			// The mask is 2^512 - 1, so each 64-byte chunk sum wraps around instead of growing
			// past the chunk.
			BigInteger mask = BigInteger.valueOf(1).shiftLeft(blockLength * 8).subtract(BigInteger.valueOf(1));
			
			for (int k = 0; k < saltPass.length; k+=blockLength) {
				byte[] chunk = new byte[blockLength];
				System.arraycopy(saltPass, k, chunk, 0, blockLength);
				BigInteger chunkValue = new BigInteger(1, chunk);
				BigInteger sum = chunkValue.add(hashBlockPlusOne).and(mask);
				TlsUtils.bigIntegerToBytes(sum, saltPass, k, blockLength);
			}
			
			System.arraycopy(digest.digest, 0, result, i, Math.min(result.length - i, digestLength));
		}			
				
		return result;
	}

	/**
	 * Same mode split as encrypt. Wrong padding or a wrong password surfaces as CryptoException
	 * from unpad.
	 */
	public byte[] decrypt(byte[] bytes) throws CryptoException {
		if (mode == MODE_MD2_DES || mode == MODE_MD5_DES)
			return decryptV1(bytes);
		else return decryptV2(bytes);
	}
	
	private byte[] decryptV1(byte[] bytes) throws CryptoException {
		Digest digest;
		digest = mode == MODE_MD5_DES ? (Digest) new MD5Digest() : (Digest) new MD2Digest();

		digest.updateAscii(password);
		digest.update(salt);
		digest.finish();
		
		// Unlike encryptV1, the full digest is rehashed on each iteration, and only its first 16
		// bytes are used afterwards.
		byte[] derivedKey = digest.digest;
		for (int i = 0; i < iterationCount - 1; i++) {
			digest.reset();
			digest.update(derivedKey);
			digest.finish();
			derivedKey = digest.digest;
		}

		byte[] key = new byte[8];
		byte[] iv = new byte[8];
		System.arraycopy(derivedKey, 0, key, 0, 8);
		System.arraycopy(derivedKey, 8, iv, 0, 8);
		
		BlockCipherState cipher = new BlockCipherState(BlockCipherState.MODE_CBC);
		
		cipher.setIv(iv);
		cipher.setKey(new KeyParameter(key));
		cipher.setPadding(this);
		return cipher.decryptBytes(bytes, 0, bytes.length, true);
	}
	
	private byte[] decryptV2(byte[] bytes) throws CryptoException {
		
		int keyLength = 0;
		int ivLength = 0;
		int digestAlgorithm = 0;
		
		switch (mode) {
		case MODE_SHA_128RC4:	keyLength = 16; ivLength = 0; digestAlgorithm = 1;	break;
		case MODE_SHA_40RC4:	keyLength = 5;  ivLength = 0; digestAlgorithm = 1;	break;
		case MODE_SHA_3DES:		keyLength = 24; ivLength = 8; digestAlgorithm = 1;	break;
		case MODE_SHA_2DES:		keyLength = 16; ivLength = 8; digestAlgorithm = 1;	break;
		}
		
		byte[] key = deriveKey((byte) 1, keyLength, digestAlgorithm, password, salt, iterationCount);
		byte[] iv = null;
		if (ivLength != 0)
			iv = deriveKey((byte) 2, ivLength, digestAlgorithm, password, salt, iterationCount);

		Cipher cipher = null;
		
		switch (mode) {
		case MODE_SHA_128RC4:
		case MODE_SHA_40RC4:	cipher = new ArcfourCipher();	break;
		
		case MODE_SHA_3DES:		cipher = new DesEngine(BlockCipherState.MODE_CBC); break;
		
		case MODE_SHA_2DES:		{
			cipher = new DesEngine(BlockCipherState.MODE_CBC);
			byte[] newKey = new byte[24];
			System.arraycopy(key, 0, newKey, 0, 16);
			System.arraycopy(key, 0, newKey, 16, 8);
			key = newKey;
		} break;
			
		// An unrecognised mode is rejected here before any cipher is used.
		default:				throw new IllegalStateException("Unknown PKCS5 mode");
		}

		cipher.setKey(new KeyParameter(key));
		if (cipher instanceof IvCipher)
			((IvCipher) cipher).setIv(iv);
		
		cipher.setPadding(this);
		return cipher.decryptBytes(bytes, 0, bytes.length, true);

	}

	public int paddedLength(int length) {
		int alignment = 0;

		switch (mode) {
		case MODE_MD2_DES:
		case MODE_MD5_DES:
		case MODE_SHA_3DES:
		case MODE_SHA_2DES:		alignment = 8;		break;

		case MODE_SHA_128RC4:
		case MODE_SHA_40RC4:	alignment = 1;		break;
			
		}
		
		// Block modes always add 1 to 8 bytes, matching pad: 13 becomes 16, and 16 becomes 24. The
		// RC4 modes keep the length unchanged.
		return alignment == 1 ? length : (length + alignment - length % alignment);
		

	}

	public void setMode(int mode) {
		this.mode = mode;
		// Only modes -1 to 4 are accepted, so MODE_NONE is refused. A mode change invalidates the
		// cached parameters.
		if (this.mode < MODE_MD2_DES || this.mode > MODE_SHA_2DES)
			throw new IllegalArgumentException("Unsupported mode " + mode);
		cachedEncoding = null;
	}

	public int getMode() {
		return mode;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setPasswordBytes(byte[] password) {
		StringBuffer passwordBuffer = new StringBuffer(password.length);
		for (int i = 0; i < password.length; i++)
			passwordBuffer.append((char) (password[i] & 0xff));
	
		this.password = passwordBuffer.toString();
	}

	public String getPassword() {
		return password;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
		cachedEncoding = null;
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public void setIterationCount(int iterationCount) {
		this.iterationCount = iterationCount;
		cachedEncoding = null;
	}
	
	/**
	 * Sets the PKCS5/PKCS12 encryption scheme according to an OID.
	 */

	public void setAlgorithmFromOid(int[] oidArray) throws IOException {
		// Unknown OIDs fail in setAlgorithm with IOException.
		setAlgorithm(new ObjectIdentifier(oidArray));
	}
	
	/**
	 * Sets the PKCS5/PKCS12 encryption scheme according to an OID.
	 */

	public void setAlgorithm(ObjectIdentifier oid) throws IOException {
		
//		PKCS #5 OIDs

		if (oid.matches(Asn1Helper.pkcs1Oid, 5, 1))				setMode(MODE_MD2_DES);
		else if (oid.matches(Asn1Helper.pkcs1Oid, 5, 3))		setMode(MODE_MD5_DES);

//		PKCS #12 OIDs
		
		else if (oid.matches(Asn1Helper.pkcs1Oid, 12, 1, 1))	setMode(MODE_SHA_128RC4);
		else if (oid.matches(Asn1Helper.pkcs1Oid, 12, 1, 2))	setMode(MODE_SHA_40RC4);
		else if (oid.matches(Asn1Helper.pkcs1Oid, 12, 1, 3))	setMode(MODE_SHA_3DES);
		else if (oid.matches(Asn1Helper.pkcs1Oid, 12, 1, 4))	setMode(MODE_SHA_2DES);

		else throw new IOException("Unknown PKCS5/12 algorithm");
	}
	
	/**
	 * Inverse of setAlgorithm; a mode outside the table yields null.
	 */
	public ObjectIdentifier getAlgorithm() {
		switch (mode) {

//		PKCS #5 OIDs

		case MODE_MD2_DES:		return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 5, 1);
		case MODE_MD5_DES:		return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 5, 3);

//		PKCS #12 OIDs
		
		case MODE_SHA_128RC4:	return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 1, 1);
		case MODE_SHA_40RC4:	return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 1, 2);
		case MODE_SHA_3DES:		return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 1, 3);
		case MODE_SHA_2DES:		return new ObjectIdentifier(Asn1Helper.pkcs1Oid, 12, 1, 4);

		default:				return null;
		}
	}

	/**
	 * The full AlgorithmIdentifier: the OID for the current mode followed by the salt-and-count
	 * parameters.
	 */
	public Sequence toSequence() {
		Sequence sequence = new Sequence();
		sequence.add(getAlgorithm());
		sequence.add(getEncoding());
		return sequence;
	}
	
	public void encode(OutputStream out) throws IOException {
		getEncoding().encode(out);
	}

	public Asn1Value getEncoding() {
		// The cache is returned when present, so after parseParameters the encoding reproduces the
		// received bytes.
		if (cachedEncoding != null)
			return cachedEncoding;
		
		switch (mode) {
		case MODE_MD2_DES:
		case MODE_MD5_DES:		{
			Sequence sequence = new Sequence();
			sequence.add(new OctetString(salt));
			// The PKCS#5 v1 parameters always carry the count.
			sequence.add(new Asn1Integer(iterationCount));
			cachedEncoding = sequence;
		} break;
		
		default:				{
			Sequence sequence = new Sequence();
			sequence.add(new OctetString(salt));
			// The PKCS#12 parameters omit a count of 1, which parseParameters restores as the
			// default.
			if (iterationCount != 1)
				sequence.add(new Asn1Integer(iterationCount));
			cachedEncoding = sequence;
		} break;

		}

		return cachedEncoding;
	}

	public void parseSequence(Sequence sequence) throws IOException {
		try {
			// Any failure, including an unknown OID or a malformed structure, is rewrapped as
			// IOException.
			setAlgorithm((ObjectIdentifier) sequence.getElement(0));
			parseParameters((Sequence) sequence.getElement(1));
		} catch (Exception ex) {
			throw new IOException(ex.toString());
		}
	}

	public void decode(InputStream in) throws IOException {
		// Reads only the parameters, so the mode must already be set, for instance through
		// setAlgorithm.
		parseParameters(new Sequence(in));
	}

	public void parseParameters(Sequence sequence) throws IOException {
		// The received sequence is kept as the cache so that re-encoding echoes the input.
		cachedEncoding = sequence;
		
		try {
			salt = ((OctetString) sequence.getElement(0)).getContent();
			if (sequence.getElements().size() > 1)
				iterationCount = ((Asn1Integer) sequence.getElement(1)).getValue().intValue();
			else
				iterationCount = 1;
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new IOException(ex.toString());
		} catch (ClassCastException ex) {
			throw new IOException(ex.toString());
		}
	}

	public int encodedLength() {
		return getEncoding().encodedLength();
	}
	
	public String getAlgorithmName() {
		return "PKCS5";
	}

	public static String modeName(int mode) {
		String[] modeNameArray = new String[] {
				"NONE",
				"MD2_DES",
				"MD5_DES",
				"SHA_128RC4",
				"SHA_40RC4",
				"SHA_3DES",
				"SHA_2DES"
		};

		// Offsetting by MODE_NONE (-2) maps the modes onto array indexes; for example,
		// MODE_SHA_3DES (3) maps to index 5, "SHA_3DES".
		return modeNameArray[mode - MODE_NONE];
	}

	public String toString() {
		return "mode = " + modeName(mode)
			+ ", salt = " + TlsUtils.toHexString(salt)
			+ ", count = " + iterationCount;
	}

}
