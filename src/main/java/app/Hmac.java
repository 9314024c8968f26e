/*
 * Computes an HMAC over SHA-1 (algorithm 1) or MD5 (algorithm 5) digests. initPads XORs the key
 * into 0x36 and 0x5C pads, feeds them to the inner and outer digests and keeps a snapshot of each
 * state; update then feeds only the inner digest, finish hashes the inner result through the outer
 * one, and reset goes back to the snapshots. The no-argument constructor leaves the digests unset,
 * so setAlgorithm must come before any update.
 */
package app;

/**
 * A digest based on a HMAC construction, using one of
 * the hash functions as base.
 * <p>
 * A hash algorithm must be set for the digest to operate.
 */
public final class Hmac
	extends Digest
{
	private int algorithm = 1;

	private byte[] key;
	private int keyOffset;
	private int keyLength;
	private byte[] innerPad;
	private byte[] outerPad;
	private Digest innerDigest;
	private Digest outerDigest;

	private DigestState innerState;
	private DigestState outerState;

	public Hmac()
	{
		super();
	}

	public Hmac(int algorithm, byte[] key, int offset, int length)
	{
		super();
		this.key = key;
		keyOffset = offset;
		keyLength = length;
		switch (algorithm)
		{
		case 1:
			innerDigest = new Sha1Digest();
			outerDigest = new Sha1Digest();
			break;
		case 5:
			innerDigest = new MD5Digest();
			outerDigest = new MD5Digest();
			break;
		default:
			throw new RuntimeException("Unsupported digest algorithm.");
		}
		this.algorithm = algorithm;
		initPads();
	}

	public Hmac(int algorithm, byte[] key)
	{
		this(algorithm, key, 0, key.length);
	}

	/**
	 * Leaves digests and pads unset for clone to fill in.
	 */
	private Hmac(byte[] key, int offset, int length)
	{
		super();
		this.key = key;
		keyOffset = offset;
		keyLength = length;
	}

	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		switch (algorithm)
		{
		case 1:
			innerDigest = new Sha1Digest();
			outerDigest = new Sha1Digest();
			break;
		case 5:
			innerDigest = new MD5Digest();
			outerDigest = new MD5Digest();
			break;
		default:
			throw new RuntimeException("Unsupported digest algorithm.");
		}

		// With no key yet, an empty key is stored and the pads wait for setKey.
		if (key == null)
		{
			key = new byte[0];
			keyOffset = 0;
			keyLength = 0;
		}
		else
		{
			initPads();
		}
	}

	public int getAlgorithm()
	{
		return algorithm;
	}

	public void setKey(byte[] key, int offset, int length)
	{
		this.key = key;
		keyOffset = offset;
		keyLength = length;
		initPads();
	}

	public void setKey(byte[] key)
	{
		setKey(key, 0, key.length);
	}

	public void reset()
	{
		// Digest's constructor calls reset before any field here is set, so with no snapshots yet
		// this does nothing.
		if (innerState != null && outerState != null)
		{
			innerDigest.restoreState(innerState);
			outerDigest.restoreState(outerState);
		}
	}

	private void initPads()
	{
		byte[] key;
		int blockLength = TlsUtils.blockLengthOf(algorithm);
		int digestLength = TlsUtils.digestLengthOf(algorithm);

		// Keys longer than the block length are replaced by their hash
		if (keyLength > blockLength)
		{
			// A key longer than the block length is replaced by its hash, and the inner digest is
			// reset around that use so the pad starts fresh.
			innerDigest.reset();
			innerDigest.update(this.key, keyOffset, keyLength);
			innerDigest.finish();
			key = innerDigest.digest;
			innerDigest.reset();
		}
		else
		{
			key = new byte[keyLength];
			System.arraycopy(this.key, keyOffset, key, 0, keyLength);
		}

		// Init pads
		digest = new byte[digestLength];
		innerPad = new byte[blockLength];
		outerPad = new byte[blockLength];
		TlsUtils.fill(innerPad, (byte)0x36);
		TlsUtils.fill(outerPad, (byte)0x5C);
		// Pad bytes past the key length keep their plain 0x36 or 0x5C values; only the first
		// key.length bytes are mixed.
		for (int i = 0, j = 0; i < key.length; i++, j++)
		{
			innerPad[i] ^= key[j];
			outerPad[i] ^= key[j];
		}
		innerDigest.update(innerPad);
		innerDigest.finish();
		outerDigest.update(outerPad);
		outerDigest.finish();

		// Cloned snapshots of the pad-only states are what reset and finish restore.
		innerState = (DigestState)innerDigest.saveState().clone();
		outerState = (DigestState)outerDigest.saveState().clone();
	}

	/**
	 * Update with a byte.
	 */
	public void update(byte b)
	{
		innerDigest.update(b);
	}

	/**
	 * Update with a byte array.
 	 */
	public void update(byte[] b, int offset, int length)
	{
		innerDigest.update(b, offset, length);
	}

	/**
	 * Put the final hash into the <code>digest</code> field.
	 */
	public void finish()
	{
		// The inner digest is cloned before finishing and put back afterwards, and the outer one
		// restored, so finish leaves the data fed so far in place: update(a), finish, update(b),
		// finish gives the MAC of a and then of ab.
		Digest temp = (Digest)innerDigest.clone();
		innerDigest.finish();
		outerDigest.update(innerDigest.digest);
		outerDigest.finish();
		System.arraycopy(outerDigest.digest, 0, digest, 0, digest.length);
		innerDigest = temp;
		outerDigest.restoreState(outerState);
	}

	/**
	 * Returns the <code>HMAC-</code> prefix plus the name of the underlying hash function.
	 */	
	public String getAlgorithmName()
	{
		return "HMAC-" + outerDigest.getAlgorithmName();
	}

	/**
	 * Returns the block length.
	 */	
	public int getBlockLength()
	{
		return TlsUtils.blockLengthOf(algorithm);
	}

	/**
	 * Returns the digest length.
	 */	
	public int getDigestLength()
	{
		return TlsUtils.digestLengthOf(algorithm);
	}

	/**
	 * Clones this <code>Hmac</code> object.
	 */
	public Object clone()
	{
		// The copy shares the key array but clones the digests, snapshots, pads and digest bytes.
		Hmac h = new Hmac(key, keyOffset, keyLength);
		h.algorithm = algorithm;
		h.innerDigest = (Digest)innerDigest.clone();
		h.outerDigest = (Digest)outerDigest.clone();
		h.innerState = (DigestState)innerState.clone();
		h.outerState = (DigestState)outerState.clone();
		h.innerPad = innerPad.clone();
		h.outerPad = outerPad.clone();
		h.digest = digest.clone();
		return h;
	}

	protected DigestState saveState()
	{
		return null;
	}

	protected void restoreState(DigestState state)
	{
		throw new RuntimeException("setState not valid for HMAC class");
	}
}
