/*
 * Decodes and encodes a record of a little-endian 16-bit code, a StringValue, a NameValue, two
 * flag bytes and a final StringValue. parse reads these in order from a TvPacket and stores the
 * outcome in valid. A setter marks the record for re-encoding by clearing dirty. asPacket or
 * getData then resize this packet's own buffer to sizeInBytes and write the fields into it with
 * copyTo. The block setters also clear cachedSize, because only the blocks vary in length.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadRecordPaired extends TvPacket implements Parsable, Transferable2
{


	private short code;
	private StringValue firstBlock = new StringValue();
	private NameValue secondBlock = new NameValue();
	private byte flag;
	private byte flag2;
	private StringValue thirdBlock = new StringValue();

	private boolean valid = false;
	// true once the fields have been encoded into this packet's buffer
	private boolean dirty = false;
	private boolean busy = false;
	/**
	 * Encoded length, or -1 when it must be recomputed.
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
		// The code is always two bytes, so cachedSize stays valid here; the same holds for both
		// flag setters.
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

	public final byte getFlag2()
	{
		return this.flag2;
	}

	public final void setFlag2(byte value)
	{
		this.flag2 = value;
		this.dirty = false;
	}

	public final StringValue getThirdBlock()
	{
		return this.thirdBlock;
	}

	public final void setThirdBlock(StringValue value)
	{
		this.thirdBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public AsadRecordPaired(TvPacket packetIn)
	{
		this.setValid(this.parse(packetIn));
	}

	public final boolean parse(TvPacket packetIn)
	{
		// The reset means a failed parse leaves the record invalid, while keeping any fields read
		// before the failure.
		this.setValid(false);
		this.dirty = false;
		this.cachedSize = -1;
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
		// Both flag bytes are checked together before either is read.
		if (packetIn.remaining() < 2)
		{
			return false;
		}
		this.flag = packetIn.readByte();
		this.flag2 = packetIn.readByte();
		this.thirdBlock = new StringValue(packetIn);
		if (!this.thirdBlock.isValid())
		{
			return false;
		}
		this.setValid(true);
		return this.isValid();
	}

		public AsadRecordPaired() {}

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
		// busy keeps a nested asPacket, reached during copyTo into this packet, from encoding a
		// second time.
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
		size += 2;
		size += this.getFirstBlock().sizeInBytes();
		size += this.getSecondBlock().sizeInBytes();
		// This adds the two flag bytes. For example, blocks of 3, 5 and 4 bytes give 2 + 3 + 5 + 2
		// + 4 = 16.
		size += 2;
		size += this.getThirdBlock().sizeInBytes();
		this.cachedSize = size;
		return size;
	}

	public final synchronized void copyTo(TvPacket packetOut)
	{
		// Before encoding, the fields are written in parse order. After encoding, the inherited
		// copy passes on the buffer that asPacket filled.
		if (!this.dirty)
		{
			packetOut.writeShortLe(this.getCode());
			this.getFirstBlock().copyTo(packetOut);
			this.getSecondBlock().copyTo(packetOut);
			packetOut.writeByte(this.getFlag());
			packetOut.writeByte(this.getFlag2());
			this.getThirdBlock().copyTo(packetOut);
		}
		else
		{
			super.copyTo(packetOut);
		}
	}
}
