package app;

/**
 * State of a hash computation.
 */
class HashState
{
	public long bitCount;
	public int bufferLength;
	public byte[] buffer;
	public int[] words;
	public int[] state;

	public HashState()
	{
		buffer = new byte[64];
		words = new int[16];
		state = new int[4];
	}

	public Object clone()
	{
		HashState x = new HashState();
		copyTo(x);
		return x;
	}

	/**
	 * This writes into x's existing arrays, so x must have this constructor's sizes: 64 buffer
	 * bytes and 4 state ints.
	 */
	public void copyTo(HashState x)
	{
		x.bitCount = bitCount;
		x.bufferLength = bufferLength;
		System.arraycopy(buffer, 0, x.buffer, 0, 64);
		System.arraycopy(state, 0, x.state, 0, 4);
	}
}
