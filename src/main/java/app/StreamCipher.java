package app;

/**
 * Common bits for a stream cipher.
 */
abstract public class StreamCipher extends Cipher
{
  /**
   * public int blockSize()
   * 
   * Return the block size in bytes, always 1 for a stream cipher.
   * 
   * @return block size
   */
  public int blockSize() { return 1; }
  
  /**
   * public void setKey(EncodedKey ek)
   * 
   * Set the key. If the key is not the same as the current one, store it and
   * notify the cipher of the key change.
   * 
   * @param ek encoded key
   */
  public void setKey(EncodedKey ek)
  {
    if (ek != this.getKey()) { // We have a new key:
      super.setKey(ek);
      this.keyChanged();
    }
  }
}
