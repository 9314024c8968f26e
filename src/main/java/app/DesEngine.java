package app;

/**
 * Three-key triple DES (EDE) engine built on the DES block routines.
 */
public class DesEngine extends BlockCipherState
{
  /*
   * The following are all for internal use, i.e. between initialisation and ciphering.
   * All of these are initialised by the expandKey routine during 
   * initialisation.
   */
  private int[] encKey1, decKey2, encKey3;
  private int[] decKey1, encKey2, decKey3;
  private int[] m_tempInt = new int[2]; // Used internally by the crypt routine.
  private byte[] temp1, temp2;

  /**
   * public DesEngine()
   * 
   * Create a new DES engine.
   */
  public DesEngine() { this(0); }

  /**
   * public DesEngine(int mode)
   * 
   * Create a new DES engine in the given mode (BlockCipherState.MODE_ECB or MODE_CBC).
   */
  public DesEngine(int mode) { super(mode); }
  
  /**
   * public void setKey(EncodedKey ek)
   * 
   * Set the 24-byte key and expand the three key schedules.
   * 
   * @param ek encoded key
   */
  public void setKey(EncodedKey ek)
  {
  	super.setKey(ek);
		byte kp1[] = new byte[8];
		byte kp2[] = new byte[8];
		byte kp3[] = new byte[8];
		
		System.arraycopy(((KeyParameter)ek).getKeyBytes(), 0, kp1, 0, 8);
		System.arraycopy(((KeyParameter)ek).getKeyBytes(), 8, kp2, 0, 8);
		System.arraycopy(((KeyParameter)ek).getKeyBytes(), 16, kp3, 0, 8);
		
		// Initialise encryption and decryption arrays:
    encKey1 = new int[32];
    decKey1 = new int[32];
    decKey2 = new int[32];
    encKey2 = new int[32];
    encKey3 = new int[32];
    decKey3 = new int[32];
    
		expandKey(kp1, encKey1, 0);
		expandKey(kp1, decKey1, 1);
    expandKey(kp2, decKey2, 0);
    expandKey(kp2, encKey2, 1);
    temp1 = new byte[8];
    temp2 = new byte[8];
    expandKey(kp3, encKey3, 0);
    expandKey(kp3, decKey3, 1);
    TlsUtils.fill(kp1, (byte)0);
    TlsUtils.fill(kp2, (byte)0);
    TlsUtils.fill(kp3, (byte)0);
  }

  /**
   * desEncrypt
   *
   * encrypt an 8-byte array using the key
   */
  void desEncrypt(byte[] clearText, int cOffset, byte[] cipherText, int iOffset) throws CryptoException
  {
    crypt(clearText, cOffset, temp1, 0, encKey1, m_tempInt);
    crypt(temp1, 0, temp2, 0, encKey2, m_tempInt);
    crypt(temp2, 0, cipherText, iOffset, encKey3, m_tempInt);
  }

  /**
   * desDecrypt
   * 
   * decrypt an 8-byte array using the key
   */
  void desDecrypt(byte[] cipherText, int cOffset, byte[] clearText, int mOffset) throws CryptoException
  {
  	crypt(cipherText, cOffset, temp1, 0, decKey3, m_tempInt);
  	crypt(temp1, 0, temp2, 0, decKey2, m_tempInt);
  	crypt(temp2, 0, clearText, mOffset, decKey1, m_tempInt);
  }

  public void reset()
  {
  	super.reset();
    clear(encKey1, 0);
    clear(decKey2, 0);
    clear(encKey3, 0);
    clear(decKey1, 0);
    clear(encKey2, 0);
    clear(decKey3, 0);
    
    TlsUtils.fill(temp1, (byte)0);
    TlsUtils.fill(temp2, (byte)0);
  }
}
