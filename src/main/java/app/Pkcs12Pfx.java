/*
 * Reads and writes a PKCS#12 PFX structure: a version-3 sequence holding an authSafe of OID
 * pkcs1Oid.7.1, whose octet string wraps a sequence of SafeContents bags, followed by MAC data
 * keyed from the password. Parsing keeps the received sequence in cachedSequence. Any setter or
 * addBag clears it, so the next buildSequence call rebuilds the structure with a fresh salt and an
 * HMAC-SHA-1. verifyMac reads the MAC data back out of whichever sequence buildSequence returns
 * and recomputes it. The password must be set before encoding or verifying, because both derive
 * the MAC key from it.
 */
package app;

import app.asn1.Asn1Helper;
import app.asn1.Asn1Integer;
import app.asn1.Asn1Value;
import app.asn1.ConstructedSet;
import app.asn1.ObjectIdentifier;
import app.asn1.OctetString;
import app.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a PKCS12 <code>PersonalInformationExchange</code> data type.
 * It supports any number of password-integrity mode <code>SafeContents</code>
 * elements. Note that content-type integrity mode is not implemented.
 * 
 */

public class Pkcs12Pfx implements Asn1Value {
	/**
	 * Holds either the parsed input or the last built structure, and null means buildSequence must
	 * rebuild it. setPassword, setBags and addBag clear it, but edits made through the vector
	 * returned by getBags do not.
	 */
	private Sequence cachedSequence;
	private String password;

	/**
	 * SafeContents bags in encoding order; buildSequence adds each one to the inner sequence as an
	 * Asn1Value.
	 */
	private Vector bags = new Vector();

	/**
	 * Creates an empty <code>Pkcs12Pfx</code> object.
	 */

	public Pkcs12Pfx() {
	}

	/**
	 * Creates a <code>Pkcs12Pfx</code> object reading data
	 * from a stream.
	 */

	public Pkcs12Pfx(String password, InputStream in) throws IOException {
		this();
		// The password is set before parsing because setPassword clears cachedSequence; setting it
		// afterwards would drop the parsed structure and force a rebuild.
		setPassword(password);
		decode(in);
	}

	/**
	 * Creates a <code>Pkcs12Pfx</code> object reading data
	 * from an ASN1 sequence.
	 */

	public Pkcs12Pfx(String password, Sequence sequence) throws IOException {
		this();
		setPassword(password);
		parseSequence(sequence);
	}

	/**
	 * Reads construct data.
	 */

	public void decode(InputStream in) throws IOException {
		parseSequence(new Sequence(in));
	}

	/**
	 * Parses a component.
	 */

	public void parseSequence(Sequence sequence) throws IOException {
		try {
			// Kept again at the end of parsing because each addBag call below clears the cache.
			cachedSequence = sequence;

			int version;
			// Element 0 must be the integer 3; any other version is rejected.
			version = ((Asn1Integer) sequence.getElement(0)).getValue().intValue();
			if (version != 3)
				throw new IOException("Got version " + version + " instead of 3");

			Sequence authSafe = (Sequence) sequence.getElement(1);
			// Only an authSafe whose content type matches pkcs1Oid.7.1 is accepted; any other
			// content type fails here.
			if (!((ObjectIdentifier) authSafe.getElement(0)).matches(Asn1Helper.pkcs1Oid, 7, 1))
				throw new IOException("Expecting password integrity mode");

			// The content sits inside a context-tagged set whose first element is an octet string;
			// the bytes of that string are themselves an encoded sequence of bags.
			ConstructedSet authSafeContent = (ConstructedSet) authSafe.getElement(1);
			OctetString octetString = (OctetString) authSafeContent.getElement(0);
			
			byte[] content = octetString.getContent();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(content);
			
			Vector contentVector = new Sequence(byteStream).getElements();
			int elementCount = contentVector.size();
			for (int i = 0; i < elementCount; i++) {
				Sequence child = (Sequence) contentVector.elementAt(i);
				addBag(new SafeContents(this, child));
			}
			cachedSequence = sequence;

		} catch (ClassCastException ex) {
			throw new IOException(ex.toString());
		} catch (IndexOutOfBoundsException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Writes construct data.
	 */

	public void encode(OutputStream out) throws IOException {
		buildSequence().encode(out);
	}

	/**
	 * Builds the ASN1 sequence representing the object.
	 */

	private Sequence buildSequence() {
		// Returning the cache means that after parsing, encode reproduces the input and verifyMac
		// checks the MAC that was received. Repeated calls also reuse one salt instead of drawing
		// a new one.
		if (cachedSequence != null)
			return cachedSequence;
		
		Sequence sequence = new Sequence();
		sequence.add(new Asn1Integer(3L));

		Sequence authSafe = new Sequence();
		authSafe.add(new ObjectIdentifier(Asn1Helper.pkcs1Oid, 7, 1));

		Sequence safeBags = new Sequence();
		for (int i = 0; i < bags.size(); i++)
			safeBags.add((Asn1Value) bags.elementAt(i));
		// These exact bytes are both wrapped in the octet string and fed to the HMAC, so the MAC
		// covers precisely what is stored.
		byte[] safeContent = TlsUtils.toByteArray((DerEncodable) safeBags);

		authSafe.add(new ConstructedSet(new OctetString(safeContent), 0));
		sequence.add(authSafe);

		Sequence macData = new Sequence();

		// A new 16-byte random salt is drawn on every rebuild, so two rebuilds of the same bags
		// give different MAC data.
		byte[] salt = new byte[16];
		RandomSource.getInstance().nextBytes(salt);

		int iterationCount = 2048;

		// id 3 derives MAC key material, algorithm 1 is SHA-1
		byte[] passwordKey = Pkcs5Scheme.deriveKey((byte) 3, 20, 1, password, salt, iterationCount);
		try {
			Digest mac = new Hmac(1, passwordKey);
			mac.hashFrom(safeContent);
			
			byte[] result = new byte[mac.digest.length];
			System.arraycopy(mac.digest, 0, result, 0, result.length);
			
			DigestInfo digestInfo = new DigestInfo(1, result);
			// The encoded DigestInfo is read back as a generic component so that macData holds an
			// element of the asn1 package's own types.
			macData.add(Asn1Helper.readComponent(new ByteArrayInputStream(TlsUtils.toByteArray(digestInfo))));
			
		} catch (IOException ex) {
			// buildSequence declares no checked exceptions, so an IOException here is rethrown
			// unchecked.
			throw new RuntimeException(ex.toString());
		}

		macData.add(new OctetString(salt));
		// The count is written only when it is not 1, matching verifyMac, which assumes 1 when the
		// count is absent.
		if (iterationCount != 1)
			macData.add(new Asn1Integer(iterationCount));
		sequence.add(macData);

		cachedSequence = sequence;
		return sequence;
	}

	/**
	 * Returns the encoded length of the PFX structure.
	 */

	public int encodedLength() {
		return buildSequence().encodedLength();
	}

	/**
	 * Returns the password used to derive the MAC key.
	 */

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
		cachedSequence = null;
	}

	public Vector getBags() {
		return bags;
	}
	public void setBags(Vector bags) {
		this.bags = bags;
		cachedSequence = null;
	}

	public void addBag(SafeContents bag) {
		bags.addElement(bag);
		cachedSequence = null;
	}

// Verifies the MAC 
// @return true if the MAC is correct

	public boolean verifyMac() throws CertificateException {	
		try {
		// Get objects from sequence
			Sequence sequence = buildSequence();
			// macData is element 2. Its DigestInfo pairs an algorithm sequence (element 0) with
			// the MAC value (element 1).
			Sequence macData = (Sequence) sequence.getElement(2);
		
			Sequence digestInfo = (Sequence) macData.getElement(0);
			Sequence macSequence = (Sequence) digestInfo.getElement(0);
			
			ObjectIdentifier macAlgorithm = (ObjectIdentifier) macSequence.getElement(0);
			Asn1Value params = macSequence.getElements().size() > 1 ? macSequence.getElement(1) : null;
			
			// 5 is MD5, 1 is SHA-1
			int hashAlgorithm;
			// Only MD5 (5) and SHA-1 (1) are recognised, by comparing the OID components with
			// DigestInfo's table. Any other algorithm throws RuntimeException rather than
			// returning false.
			if (java.util.Arrays.equals(macAlgorithm.getComponents(), DigestInfo.oidForAlgorithm(5)))			hashAlgorithm = 5;	
			else if (java.util.Arrays.equals(macAlgorithm.getComponents(), DigestInfo.oidForAlgorithm(1)))	hashAlgorithm = 1;
			else throw new RuntimeException("Unsupported hash algorithm.");
			
			byte[] mac = ((OctetString) digestInfo.getElement(1)).getContent();
		
			byte[] salt = ((OctetString) macData.getElement(1)).getContent();
		
			int iterationCount = 1;
			if (macData.getElements().size() > 2)
				iterationCount = ((Asn1Integer) macData.getElement(2)).getValue().intValue();

		// Calculate MAC
		
			byte[] passwordKey = Pkcs5Scheme.deriveKey((byte) 3, TlsUtils.digestLengthOf(hashAlgorithm), hashAlgorithm, password, salt, iterationCount);
			Hmac poohMac = new Hmac(hashAlgorithm, passwordKey);
			// The HMAC runs over the content of the octet string inside the authSafe, which holds
			// the same bytes that buildSequence MACed.
			poohMac.update(((OctetString) ((ConstructedSet) ((Sequence) sequence.getElement(1)).getElement(1)).getElement(0)).getContent());
	
			poohMac.finish();
			
			return poohMac.matches(mac);
			
		} catch (ClassCastException ex) {
			// A structure missing elements or holding unexpected types is reported as
			// CertificateException.
			throw new CertificateException(ex.toString());
		} catch (IndexOutOfBoundsException ex) {
			throw new CertificateException(ex.toString());
		}

	}

/** 
 * Returns a string representation
 */

	public String toString() {
		// Bags are joined in order, each in brackets; two bags give "{[a], [b]}".
		String result = "{";
		boolean notFirst = false;
		for (Enumeration en = bags.elements(); en.hasMoreElements();) {
			if (notFirst) result += ", ";
			result += "[" + ((SafeContents) en.nextElement()) + "]";
			notFirst = true;
		}
		result += "}";
		return result;
	}

}
