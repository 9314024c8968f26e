/*
 * Decodes and encodes a record laid out as a little-endian 16-bit code, a StringValue block, a
 * NameValue block and one flag byte, in that order. parse fills the fields from a TvPacket and
 * records in valid whether every part was read. Encoding is lazy: each setter clears dirty, and
 * the next asPacket or getData sizes this packet's own buffer with sizeInBytes and writes the
 * fields into it through copyTo. Only the two blocks can change the length, so only their setters
 * clear cachedSize.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadRecordBasic extends TvPacket implements Parsable, Transferable2
{


	private short code;
	private StringValue firstBlock = new StringValue();
	private NameValue secondBlock = new NameValue();
	private byte flag;

	private boolean valid = false;
	// true once the fields have been encoded into this packet's buffer
	private boolean dirty = false;
	private boolean busy = false;
	/**
	 * Encoded length, or -1 when it must be recomputed. Code and flag are fixed width, so their
	 * setters leave it alone.
	 */
	private int cachedSize = -1;

	private void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public final boolean isValid()
	{
		return this.valid;
	}

	public final short getCode()
	{
		return this.code;
	}

	public final void setCode(short value)
	{
		this.code = value;
		this.dirty = false;
	}

	public final StringValue getFirstBlock()
	{
		return this.firstBlock;
	}

	public final void setFirstBlock(StringValue value)
	{
		this.firstBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public final NameValue getSecondBlock()
	{
		return this.secondBlock;
	}

	public final void setSecondBlock(NameValue value)
	{
		this.secondBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public final byte getFlag()
	{
		return this.flag;
	}

	public final void setFlag(byte value)
	{
		this.flag = value;
		this.dirty = false;
	}

	public AsadRecordBasic(TvPacket packetIn)
	{
		this.setValid(this.parse(packetIn));
	}

	public final boolean parse(TvPacket packetIn)
	{
		// Everything is reset before reading, so a failed parse leaves the record invalid and
		// forces a fresh encode. An early return keeps whatever fields were already read.
		this.setValid(false);
		this.dirty = false;
		this.cachedSize = -1;
		// Only the code's two bytes are checked here; each block reports its own shortfall through
		// isValid.
		if (packetIn.remaining() < 2)
		{
			return false;
		}
		this.code = packetIn.readShortLe();
		this.firstBlock = new StringValue(packetIn);
		if (!this.firstBlock.isValid())
		{
			return false;
		}
		this.secondBlock = new NameValue(packetIn);
		if (!this.secondBlock.isValid())
		{
			return false;
		}
		if (packetIn.remaining() < 1)
		{
			return false;
		}
		this.flag = packetIn.readByte();
		this.setValid(true);
		return this.isValid();
	}

		public AsadRecordBasic() {}

	public final TvPacket duplicate()
	{
	return new TvPacket(this.getData());
	}

	public final byte[] getData()
	{
		this.asPacket();
		return super.getData();
	}

	public final synchronized TvPacket asPacket()
	{
		// busy stops a nested asPacket, reached while copyTo writes into this same packet, from
		// starting a second encode.
		if (!this.dirty && !this.busy)
		{
			this.busy = true;
			this.resize(this.sizeInBytes());
			this.copyTo(this);
			this.busy = false;
			this.dirty = true;
		}
		return super.asPacket();
	}

	public final synchronized int sizeInBytes()
	{
		if (this.cachedSize >= 0)
		{
			return this.cachedSize;
		}
		int size = 0;
		// For example, a 5-byte first block and a 7-byte second block give 2 + 5 + 7 + 1 = 15
		// bytes.
		size += 2;
		size += this.getFirstBlock().sizeInBytes();
		size += this.getSecondBlock().sizeInBytes();
		size += 1;
		this.cachedSize = size;
		return size;
	}

	public final synchronized void copyTo(TvPacket packetOut)
	{
		// Before encoding, the fields are written in the same order parse reads them. After
		// encoding, the inherited copy hands over the bytes that asPacket already stored.
		if (!this.dirty)
		{
			packetOut.writeShortLe(this.getCode());
			this.getFirstBlock().copyTo(packetOut);
			this.getSecondBlock().copyTo(packetOut);
			packetOut.writeByte(this.getFlag());
		}
		else
		{
			super.copyTo(packetOut);
		}
	}
}
