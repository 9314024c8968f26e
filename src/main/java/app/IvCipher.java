package app;

/**
 * A cipher that chains its blocks from an initialisation vector.
 */
public interface IvCipher
{
	public void setIv(byte[] iv);

	public byte[] getIv();

	/**
	 * Gives the cipher a random key of keyLen bytes and a random IV.
	 */
	public void initCipherWithIv(RandomSource rand, int keyLen);
}
