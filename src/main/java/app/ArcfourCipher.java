package app;

/**
 * The ARCFOUR stream cipher.
 */
public final class ArcfourCipher extends StreamCipher
{
  //
  // Instance data
  //
  // The sbox all in one.
  private int[] sbox = new int[256];
  private int indexI;
  private int indexJ;

  /**
   * public void setKey(EncodedKey ek)
   * 
   * Set the key for use with this stream cipher.
   * 
   * @param ek encoded key
   */
  public void setKey(EncodedKey ek)
  {
    // Setting new key always makes sense, re-set states
    this.indexI = this.indexJ = 0;

    // Reset SBOX
    for (int i = 0; i < 256; i++)
      this.sbox[i] = i;

    int k1 = 0;
    int k2 = 0;

    super.setKey(ek);
    byte[] key = ((KeyParameter) ek).getKeyBytes();
    for (int count = 0; count < 256; count++)
    { // Swap SBOX elements:
      k2 = ((this.sbox[count] + (key[k1] & 0xFF) + k2) & 0xFF);
      int x = this.sbox[count];
      this.sbox[count] = this.sbox[k2];
      this.sbox[k2] = x;
      k1++;
      k1 %= key.length;
    }
  }

  /**
   * public byte[] processBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
   * 
   * Process nBytes bytes from src starting at offSet and return 'em.
   */
  public byte[] processBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
  {
    byte[] dst = new byte[nBytes];
    for (int i = 0; i < nBytes; i++)
    {
      this.indexI = (this.indexI + 1) & 0xFF;
      this.indexJ = (this.indexJ + this.sbox[this.indexI]) & 0xFF;
      // SWAP 'em 
      int x = this.sbox[this.indexI];
      this.sbox[this.indexI] = this.sbox[this.indexJ];
      this.sbox[this.indexJ] = x;

      dst[i] = (byte) (src[offSet + i] ^ this.sbox[(this.sbox[this.indexI] + this.sbox[this.indexJ])
          & 0xFF]);
    }
    return dst;
  }
	
  public void encryptBlock(byte[] src, int offset, byte[] dest, int destOff)
  {
    this.indexI = (this.indexI + 1) & 0xFF;
    this.indexJ = (this.indexJ + this.sbox[this.indexI]) & 0xFF;
    // SWAP 'em 
    int x = this.sbox[this.indexI];
    this.sbox[this.indexI] = this.sbox[this.indexJ];
    this.sbox[this.indexJ] = x;

    dest[destOff] = (byte) (src[offset] ^ this.sbox[(this.sbox[this.indexI] + this.sbox[this.indexJ])
        & 0xFF]);
  }

  public byte[] decryptBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
  {
    return processBytes(src, offSet, nBytes, doFinal);
  }

  public void decryptBlock(byte[] src, int offset, byte[] dest, int destOff)
  {
  	encryptBlock(src, offset, dest, destOff);
  }

  /**
   * @see Cipher#reset()
   */
  public void reset()
  {
    this.indexI = this.indexJ = 0;
    for (int i = 0; i < this.sbox.length; i++)
      this.sbox[i] = 0;
  }

  /**
   * public String getAlgorithmName()
   * 
   * Return the algorithm name
   * 
   * @return algorithm name
   */
  public String getAlgorithmName()
  {
    return "Arcfour";
  }
}
