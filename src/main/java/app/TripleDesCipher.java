package app;

/** 
 * Triple DES (EDE) cipher.
 */
public class TripleDesCipher extends Cipher {
  public static final int TWO_KEY = 0; // 2-key Triple DES
  public static final int THREE_KEY = 1; // 3-key Triple DES
  
  //
  // Instance data
  //
  private int keyMode; // 0 -> 2-key, 1 -> 3-key
  private Cipher c1; // first DES cipher
  private Cipher c2; // second DES cipher
  private Cipher c3; // third DES cipher
  private byte[] buf1; // intermediate buffer
  private byte[] buf2; // intermediate buffer

  /**
   * public TripleDesCipher(Cipher c1, Cipher c2, Cipher c3)
   * 
   * Construct 3-key Triple DES (EDE) cipher using the given inner ciphers
   * 
   * @param c1 inner cipher 1
   * @param c2 inner cipher 2
   * @param c3 inner cipher 3
   * @throws CipherException
   */
  public TripleDesCipher(Cipher c1, Cipher c2, Cipher c3)
      throws CipherException {
    this(THREE_KEY, c1, c2, c3);
  }

  /**
   * public TripleDesCipher(int keyMode, Cipher c1, Cipher c2, Cipher c3)
   * 
   * Construct Triple DES (EDE) cipher using the given inner cipher.
   * 
   * @param keyMode 2-key or 3-key
   * @param c1 inner cipher 1
   * @param c2 inner cipher 2
   * @param c3 inner cipher 3
   * @throws CipherException
   */
  public TripleDesCipher(int keyMode, Cipher c1, Cipher c2, Cipher c3)
      throws CipherException {
    this.keyMode = keyMode;
    this.c1 = c1;
    this.c2 = c2;
    this.c3 = c3;

    if ((this.c1.blockSize() != c2.blockSize())
        || (c2.blockSize() != c3.blockSize())) {
      throw new CryptoException("Ciphers have different block sizes: " + c1
          + ", " + c2 + ", " + c3);
    }
    this.buf1 = new byte[this.c1.blockSize()];
    this.buf2 = new byte[this.c1.blockSize()];
  }

  ////////////////////////////////////////////////////////////////////
  //
  // Getters and setters
  //
  ////////////////////////////////////////////////////////////////////

  /**
   * public int getKeyMode()
   * 
   * Return the key mode.
   * 
   * @return 2-key or 3-key
   */
  public int getKeyMode() {
    return this.keyMode;
  }

  /**
   * public void setKeyMode(int keyMode)
   * 
   * Set the key mode.
   * 
   * @param keyMode 2-key or 3-key
   */
  public void setKeyMode(int keyMode) {
    this.keyMode = keyMode;
  }

  /**
   * public void initCipher(RandomSource rand, int keyLen)
   * 
   * Initialise the cipher for use.
   * 
   * @param rand a random source
   * @param keyLen key length
   */
  public void initCipher(RandomSource rand, int keyLen) {
    if (this.c1 != null) {
      this.c1.initCipher(rand, keyLen);
      this.c2.initCipher(rand, keyLen);
      if (this.keyMode == THREE_KEY) {
        this.c3.initCipher(rand, keyLen);
      } else {
        this.c3.setKey(this.c1.getKey());
      }
    }
  }
  
  @Override
  public void initCipherWithIv(RandomSource rand, int keyLen) {
    this.c1.initCipherWithIv(rand, keyLen);
    this.c2.initCipherWithIv(rand, keyLen);
    if (this.keyMode == THREE_KEY) {
      this.c3.initCipherWithIv(rand, keyLen);
    } else {
      this.c3.setKey(this.c1.getKey());
    }
  }

  /**
   * public int blockSize()
   * 
   * Return the block size (in bytes).
   * 
   * @return block size
   */
  public int blockSize() {
    return this.c1.blockSize(); // assume all eq!
  }

  /**
   * public String getAlgorithmName()
   * 
   * Return the algorithm name.
   * 
   * @return algorithm name (cipher name + "-3EDE")
   */
  public String getAlgorithmName() {
    return this.c1.getAlgorithmName() + "-3EDE";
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

    // Split key into equa-sized parts:
    byte[] k = ((KeyParameter) ek).getKeyBytes();
    int nk = k.length;
    int partSize = (this.keyMode == THREE_KEY) ? (nk / 3) : (nk / 2);
    byte[] k1 = new byte[partSize];
    byte[] k2 = new byte[partSize];
    byte[] k3 = new byte[partSize];
    System.arraycopy(k, 0, k1, 0, partSize);
    System.arraycopy(k, partSize, k2, 0, partSize);
    if (this.keyMode == THREE_KEY) {
      System.arraycopy(k, 2 * partSize, k3, 0, partSize);
    } else {
      // Repeat first key
      System.arraycopy(k1, 0, k3, 0, partSize);
    }

    this.c1.setKey(new KeyParameter(k1));
    this.c2.setKey(new KeyParameter(k2));
    this.c3.setKey(new KeyParameter(k3));
  }

  ////////////////////////////////////////////////////////////////////
  //
  // API methods
  //
  ////////////////////////////////////////////////////////////////////

  /**
   * public void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
   * 
   * Encrypt a data block.
   */
  public void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
      throws CryptoException {
    this.c1.encryptBlock(src, srcOff, this.buf1, 0);
    this.c2.decryptBlock(this.buf1, 0, this.buf2, 0);
    this.c3.encryptBlock(this.buf2, 0, dest, destOff);
  }

  /**
   * public void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
   * 
   * Decrypt a data block.
   */
  public void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
      throws CryptoException {
    this.c3.decryptBlock(src, srcOff, this.buf1, 0);
    this.c2.encryptBlock(this.buf1, 0, this.buf2, 0);
    this.c1.decryptBlock(this.buf2, 0, dest, destOff);
  }

  /**
   * public String toString()
   * 
   * Return a string representation.
   * 
   * @return cipher state
   */
  public String toString() {
    return "EDE(" + this.c1 + ", " + this.c2 + ", " + this.c3 + ")";
  }
  
  /**
   * public void reset()
   * 
   * Reset the cipher state
   */
  public void reset() {
    this.c1.reset();
    this.c2.reset();
    this.c3.reset();
  }
}
