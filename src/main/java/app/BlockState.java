/*
 * Holds a 16-byte counter, a 16-byte keystream block, a 16-byte buffer and a position; clone gives
 * the copy its own arrays with the same bytes and position.
 */
package app;

/**
 * Copyable state made of 16-byte blocks and a position.
 */
class BlockState
{
	public byte[] counter = new byte[16];
	public byte[] keystream = new byte[16];
	public int position;
	public byte[] buffer;

	public BlockState()
	{
		TlsUtils.fill(counter, (byte)0);
		TlsUtils.fill(keystream, (byte)0);
		position = 0;
		buffer = new byte[16];
	}

	public Object clone()
	{
		BlockState x = new BlockState();
		x.position = position;
		System.arraycopy(counter, 0, x.counter, 0, 16);
		System.arraycopy(keystream, 0, x.keystream, 0, 16);
		System.arraycopy(buffer, 0, x.buffer, 0, 16);
		return x;
	}
}
