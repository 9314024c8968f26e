package app;

/**
 * The base of the block and stream ciphers: holds the key and runs the
 * block routines of a subclass over a buffer.
 */
public abstract class Cipher
{
	private EncodedKey key;
	private Digest2 padding;

	/**
	 * Sets the key. Subclasses that expand the key override this and call it first.
	 */
	public void setKey(EncodedKey ek)
	{
		this.key = ek;
	}

	public EncodedKey getKey()
	{
		return this.key;
	}

	/**
	 * Called by subclasses after the key has changed.
	 */
	protected void keyChanged()
	{
	}

	/**
	 * Block size in bytes (1 for a stream cipher).
	 */
	public abstract int blockSize();

	public abstract String getAlgorithmName();

	public abstract void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
		throws CryptoException;

	public abstract void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
		throws CryptoException;

	/**
	 * Wipes the key material held by the cipher.
	 */
	public abstract void reset();

	/**
	 * Encrypts len bytes, which must be a whole number of blocks.
	 */
	public void encrypt(byte[] src, int srcOff, int len, byte[] dest, int destOff)
		throws CryptoException
	{
		int bs = blockSize();
		if (len % bs != 0)
			throw new CryptoException("Data length " + len + " is not a multiple of the block size " + bs);
		for (int i = 0; i < len; i += bs)
			encryptBlock(src, srcOff + i, dest, destOff + i);
	}

	/**
	 * Decrypts len bytes, which must be a whole number of blocks.
	 */
	public void decrypt(byte[] src, int srcOff, int len, byte[] dest, int destOff)
		throws CryptoException
	{
		int bs = blockSize();
		if (len % bs != 0)
			throw new CryptoException("Data length " + len + " is not a multiple of the block size " + bs);
		for (int i = 0; i < len; i += bs)
			decryptBlock(src, srcOff + i, dest, destOff + i);
	}

	/**
	 * Sets the padding scheme that processBytes adds and decryptBytes takes off.
	 */
	public void setPadding(Digest2 padding)
	{
		this.padding = padding;
	}

	/**
	 * Encrypts nBytes of src into a new array. With doFinal the padding scheme, if set,
	 * first pads them to whole blocks; a cipher with 1-byte blocks is not padded.
	 */
	public byte[] processBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
		throws CryptoException
	{
		byte[] in = new byte[nBytes];
		System.arraycopy(src, offSet, in, 0, nBytes);
		if (doFinal && this.padding != null && blockSize() > 1)
			in = this.padding.pad(in, blockSize());
		byte[] out = new byte[in.length];
		encrypt(in, 0, in.length, out, 0);
		return out;
	}

	/**
	 * Decrypts nBytes of src into a new array. With doFinal the padding scheme, if set,
	 * takes the padding off again.
	 */
	public byte[] decryptBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
		throws CryptoException
	{
		byte[] out = new byte[nBytes];
		decrypt(src, offSet, nBytes, out, 0);
		if (doFinal && this.padding != null && blockSize() > 1)
			out = this.padding.unpad(out);
		return out;
	}

	/**
	 * Gives the cipher a random key of keyLen bytes.
	 */
	public void initCipher(RandomSource rand, int keyLen)
	{
		setKey(new KeyParameter(rand.generateBytes(new byte[keyLen])));
	}

	/**
	 * Gives the cipher a random key of keyLen bytes, and a random IV if it uses one.
	 */
	public void initCipherWithIv(RandomSource rand, int keyLen)
	{
		initCipher(rand, keyLen);
		if (this instanceof IvCipher)
			((IvCipher) this).setIv(rand.generateBytes(new byte[blockSize()]));
	}

	/**
	 * Wipes the cipher and forgets its key.
	 */
	public void destroy()
	{
		reset();
		this.key = null;
	}
}
