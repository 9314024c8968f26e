package app;

import java.security.GeneralSecurityException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * DES with an 8-byte key, in ECB (mode 0) or CBC (mode 1). The DES block
 * function is the JDK's; a key schedule array stands for one key and direction.
 */
public class BlockCipherState extends Cipher implements IvCipher
{
	public static final int MODE_ECB = 0;
	public static final int MODE_CBC = 1;

	private int mode;
	private byte[] iv;
	private int[] encKey, decKey;
	private int[] tempInt = new int[2];
	private byte[] chain = new byte[8];

	/** The JDK DES engine behind each key schedule array. */
	private Map engines = new IdentityHashMap();

	public BlockCipherState(int mode)
	{
		this.mode = mode;
	}

	public int blockSize()
	{
		return 8;
	}

	public String getAlgorithmName()
	{
		return this.mode == MODE_CBC ? "DES-CBC" : "DES";
	}

	/**
	 * Sets the key. An 8-byte key is expanded here; longer keys (triple DES) are
	 * expanded by the subclass.
	 */
	public void setKey(EncodedKey ek)
	{
		super.setKey(ek);
		byte[] k = ((KeyParameter) ek).getKeyBytes();
		if (k.length == 8)
		{
			this.encKey = new int[32];
			this.decKey = new int[32];
			expandKey(k, this.encKey, 0);
			expandKey(k, this.decKey, 1);
		}
		keyChanged();
	}

	/**
	 * Expands an 8-byte DES key into the schedule array, for encryption (flag 0)
	 * or decryption (flag 1).
	 */
	void expandKey(byte[] key, int[] sched, int flag)
	{
		try
		{
			javax.crypto.Cipher engine = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
			engine.init(flag == 0 ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
				new SecretKeySpec(key, 0, 8, "DES"));
			synchronized (this.engines)
			{
				this.engines.put(sched, engine);
			}
			sched[0] = ((key[0] & 0xff) << 24) | ((key[1] & 0xff) << 16) | ((key[2] & 0xff) << 8) | (key[3] & 0xff);
			sched[1] = ((key[4] & 0xff) << 24) | ((key[5] & 0xff) << 16) | ((key[6] & 0xff) << 8) | (key[7] & 0xff);
			sched[2] = flag;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("DES is not available: " + e);
		}
	}

	/**
	 * Runs one 8-byte block through the key schedule.
	 */
	void crypt(byte[] in, int inOff, byte[] out, int outOff, int[] sched, int[] tmp)
		throws CryptoException
	{
		javax.crypto.Cipher engine;
		synchronized (this.engines)
		{
			engine = (javax.crypto.Cipher) this.engines.get(sched);
		}
		if (engine == null)
			throw new CryptoException("DES key not set");
		try
		{
			engine.doFinal(in, inOff, 8, out, outOff);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * Wipes a key schedule array.
	 */
	void clear(int[] sched, int value)
	{
		if (sched == null)
			return;
		synchronized (this.engines)
		{
			this.engines.remove(sched);
		}
		for (int i = 0; i < sched.length; i++)
			sched[i] = value;
	}

	void desEncrypt(byte[] clearText, int cOffset, byte[] cipherText, int iOffset) throws CryptoException
	{
		crypt(clearText, cOffset, cipherText, iOffset, this.encKey, this.tempInt);
	}

	void desDecrypt(byte[] cipherText, int cOffset, byte[] clearText, int mOffset) throws CryptoException
	{
		crypt(cipherText, cOffset, clearText, mOffset, this.decKey, this.tempInt);
	}

	public void encryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
		throws CryptoException
	{
		if (this.mode != MODE_CBC)
		{
			desEncrypt(src, srcOff, dest, destOff);
			return;
		}
		for (int i = 0; i < 8; i++)
			this.iv[i] ^= src[srcOff + i];
		desEncrypt(this.iv, 0, dest, destOff);
		System.arraycopy(dest, destOff, this.iv, 0, 8);
	}

	public void decryptBlock(byte[] src, int srcOff, byte[] dest, int destOff)
		throws CryptoException
	{
		if (this.mode != MODE_CBC)
		{
			desDecrypt(src, srcOff, dest, destOff);
			return;
		}
		// the ciphertext block is the next IV; keep it before dest (which may be src) is written
		System.arraycopy(src, srcOff, this.chain, 0, 8);
		desDecrypt(src, srcOff, dest, destOff);
		for (int i = 0; i < 8; i++)
			dest[destOff + i] ^= this.iv[i];
		byte[] t = this.iv;
		this.iv = this.chain;
		this.chain = t;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv.clone();
	}

	public byte[] getIv()
	{
		return this.iv;
	}

	public void reset()
	{
		clear(this.encKey, 0);
		clear(this.decKey, 0);
		TlsUtils.fill(this.iv, (byte) 0);
		TlsUtils.fill(this.chain, (byte) 0);
	}
}
