package app;

/**
 * Null cipher
 */
public class NullCipher extends StreamCipher
{
  /**
   * public String getAlgorithmName()
   * 
   * Return the name of the NULL algorithm.
   * 
   * @return algorithm name
   */
  public String getAlgorithmName()
  {
    return "NullCipher";
  }

  /**
   * public byte[] processBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
   * 
   * Process nBytes bytes from src starting at offSet and return 'em.
   */
  public byte[] processBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
  {
    byte[] dst = new byte[nBytes];
    System.arraycopy(src, offSet, dst, 0, nBytes);
    return dst;
  }

  /**
   * public void encryptBlock(byte[] src, int offset, byte[] dest, int destOff)
   * 
   * Encrypt a byte.
   */
  public void encryptBlock(byte[] src, int offset, byte[] dest, int destOff)
  {
    dest[destOff] = src[offset];
  }
  
  public byte[] decryptBytes(byte[] src, int offSet, int nBytes, boolean doFinal)
  {
  	byte[] dst = new byte[nBytes];
    System.arraycopy(src, offSet, dst, 0, nBytes);
    return dst;
  }

  public void decryptBlock(byte[] src, int offset, byte[] dest, int destOff)
  {
  	dest[destOff] = src[offset];
  }

  /**
   * @see Cipher#reset()
   */
  public void reset()
  {
  }
}
