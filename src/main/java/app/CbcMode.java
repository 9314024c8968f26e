package app;

/**
 * Cipher Block Chaining mode.
 */
public class CbcMode extends Cipher implements IvCipher {
  //
  // Instance data
  //
  private Cipher c; // inner cipher
  private byte[] iv; // Current IV value

  /**
   * public CbcMode(Cipher c, byte[] iv)
   * 
   * Construct a Cipher Block Chaining mode cipher.
   * 
   * @param c inner cipher
   * @param iv initialization vector
   * @throws CipherException
   */
  public CbcMode(Cipher c, byte[] iv) throws CipherException {
    this.c = c;
    this.iv = iv;
    if (this.iv.length != this.c.blockSize())
      throw new CipherException("IV length is not equal to block size");
  }

  /**
   * public CbcMode(Cipher c)
   * 
   * Construct a Cipher Block Chaining mode cipher. The initial IV value will be
   * derived from a random value when initCipherWithIv() is called.
   * 
   * @param c inner cipher
   * @throws CipherException
   */
  public CbcMode(Cipher c) throws CipherException {
    this.c = c;
  }

  /**
   * public CbcMode()
   * 
   * Construct a Cipher Block Chaining mode cipher. The inner cipher must be set
   * before use.
   * 
   * @throws CipherException
   */
  public CbcMode() throws CipherException {
  }

  /**
   * @see Cipher#initCipher(RandomSource, int)
   */
  public void initCipher(RandomSource rand, int keyLen) {
  }

  @Override
  public void initCipherWithIv(RandomSource rand, int keyLen) {
    this.c.initCipherWithIv(rand, keyLen);
    this.iv = new byte[this.c.blockSize()];
    rand.nextBytes(iv);
  }

  /**
   * public String getAlgorithmName()
   * 
   * Return the algorithm name.
   * 
   * @return algorithm name
   */
  public String getAlgorithmName() {
    return this.c.getAlgorithmName() + "-CBC";
  }

  /**
   * public int blockSize()
   * 
   * Return the block size (in bytes).
   * 
   * @return block size
   */
  public int blockSize() {
    return this.c.blockSize();
  }

  /**
   * public void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
   * 
   * Encrypt a data block.
   * 
   * @param src source bytes
   * @param srcOff start position in source
   * @param dest output buffer
   * @param destOff start position in output
   * @throws CryptoException
   */
  public void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
      throws CryptoException {
    for (int i = 0; i < this.iv.length; ++i) {
      this.iv[i] ^= src[srcOff + i];
    }
    this.c.encryptBlock(this.iv, 0, dest, destOff);
    System.arraycopy(dest, destOff, this.iv, 0, this.iv.length);
  }

  /**
   * public void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
   * 
   * Decrypt a data block.
   * 
   * @param src source bytes
   * @param srcOff start position in source
   * @param dest output buffer
   * @param destOff start position in output
   * @throws CryptoException
   */
  public void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
      throws CryptoException {
    // keep the ciphertext block (the next IV) before dest, which may be src, is written
    byte[] next = new byte[this.iv.length];
    System.arraycopy(src, srcOff, next, 0, next.length);
    this.c.decryptBlock(src, srcOff, dest, destOff);
    for (int i = 0; i < this.iv.length; ++i) {
      dest[destOff + i] ^= this.iv[i];
    }
    this.iv = next;
  }

  /**
   * public void setKey(EncodedKey ek)
   * 
   * Set the key.
   * 
   * @param ek encoded key
   */
  public void setKey(EncodedKey ek) {
    super.setKey(ek);
    this.c.setKey(ek);
  }

  /**
   * public void setInnerCipher(Cipher c)
   * 
   * Set the inner cipher.
   * 
   * @param c inner cipher
   */
  public void setInnerCipher(Cipher c) {
    this.c = c;
  }

  /**
   * public Cipher getInnerCipher()
   * 
   * Get the inner cipher.
   * 
   * @return inner cipher
   */
  public Cipher getInnerCipher() {
    return this.c;
  }

  /**
   * public void setIv(byte[] iv)
   * 
   * Set the IV value.
   * 
   * @param iv IV value
   */
  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  /**
   * public byte[] getIv()
   * 
   * Get the IV.
   * 
   * @return IV
   */
  @Override
  public byte[] getIv() {
    return this.iv;
  }

  /**
   * public String toString()
   * 
   * Return a string representation
   * 
   * @return cipher state
   */
  public String toString() {
    return "CBC(" + this.c + ", IV = " + TlsUtils.toHexString(this.iv) + ")";
  }

  /**
   * @see Cipher#reset()
   */
  public void reset() {
    this.c.reset();
    TlsUtils.fill(this.iv, (byte) 0);
  }
}
