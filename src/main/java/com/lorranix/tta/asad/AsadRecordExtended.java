/*
 * Decodes and encodes a record made of a little-endian 16-bit code, a NameValue, a StringValue, a
 * flag byte and two more StringValues. When bit 15 of the code is set, one extra byte and a
 * SessionEntry follow. parse reads that sequence from a TvPacket and sets valid only when every
 * part reads. asPacket and getData encode lazily into this packet's own buffer after any setter
 * clears dirty. parse, sizeInBytes and copyTo each test the same code bit, so the length they
 * compute and the layout they read or write stay in step.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadRecordExtended extends TvPacket implements Parsable, Transferable2
{


	private short code;
	private NameValue firstBlock = new NameValue();
	private StringValue secondBlock = new StringValue();
	private byte flag;
	private StringValue thirdBlock = new StringValue();
	private StringValue fourthBlock = new StringValue();
	/**
	 * This block is kept even when the code bit is clear; in that case it is neither counted nor
	 * written.
	 */
	private SessionEntry optionalBlock = new SessionEntry();

	private boolean valid = false;
	// true once the fields have been encoded into this packet's buffer
	private boolean dirty = false;
	private boolean busy = false;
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
		// Unlike the flag setter, this clears cachedSize, because the code's high bit decides
		// whether the optional byte and block count toward the length.
		this.cachedSize = -1;
	}

	public final NameValue getFirstBlock()
	{
		return this.firstBlock;
	}

	public final void setFirstBlock(NameValue value)
	{
		this.firstBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public final StringValue getSecondBlock()
	{
		return this.secondBlock;
	}

	public final void setSecondBlock(StringValue value)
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

	public final StringValue getFourthBlock()
	{
		return this.fourthBlock;
	}

	public final void setFourthBlock(StringValue value)
	{
		this.fourthBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public final SessionEntry getOptionalBlock()
	{
		return this.optionalBlock;
	}

	public final void setOptionalBlock(SessionEntry value)
	{
		this.optionalBlock = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public AsadRecordExtended(TvPacket packetIn)
	{
		this.setValid(this.parse(packetIn));
	}

	public final boolean parse(TvPacket packetIn)
	{
		// The reset makes a failed parse leave the record invalid and due for re-encoding. An
		// early return keeps the fields read before the failure.
		this.setValid(false);
		this.dirty = false;
		this.cachedSize = -1;
		if (packetIn.remaining() < 2)
		{
			return false;
		}
		this.code = packetIn.readShortLe();
		this.firstBlock = new NameValue(packetIn);
		if (!this.firstBlock.isValid())
		{
			return false;
		}
		this.secondBlock = new StringValue(packetIn);
		if (!this.secondBlock.isValid())
		{
			return false;
		}
		if (packetIn.remaining() < 1)
		{
			return false;
		}
		this.flag = packetIn.readByte();
		this.thirdBlock = new StringValue(packetIn);
		if (!this.thirdBlock.isValid())
		{
			return false;
		}
		this.fourthBlock = new StringValue(packetIn);
		if (!this.fourthBlock.isValid())
		{
			return false;
		}
		// the high bit of the code flags an optional block, preceded by one skipped byte
		if ((this.getCode() & 32768) != 0)
		{
			// The short code is sign-extended before the mask, so the test holds exactly for
			// negative codes. For example, 0x8001 is read as -32767, which has bit 15 set.
			if (packetIn.remaining() < 1)
			{
				return false;
			}
			// The byte before the optional block is passed over and not stored anywhere.
			packetIn.advance(1);
			this.optionalBlock = new SessionEntry(packetIn);
			if (!this.optionalBlock.isValid())
			{
				return false;
			}
		}
		this.setValid(true);
		return this.isValid();
	}

		public AsadRecordExtended() {}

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
		if (!this.dirty && !this.busy)
		{
			this.busy = true;
			// busy guards against a nested asPacket while copyTo writes into this packet itself.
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
		size += 1;
		size += this.getThirdBlock().sizeInBytes();
		size += this.getFourthBlock().sizeInBytes();
		// For example, with bit 15 set, blocks of 4, 6, 3 and 3 bytes and a 10-byte SessionEntry,
		// the size is 2 + 4 + 6 + 1 + 3 + 3 + 1 + 10 = 30.
		if ((this.getCode() & 32768) != 0)
		{
			size += 1;
			size += this.getOptionalBlock().sizeInBytes();
		}
		this.cachedSize = size;
		return size;
	}

	public final synchronized void copyTo(TvPacket packetOut)
	{
		// While not yet encoded, fields are written field by field. Once encoded, the inherited
		// copy supplies the bytes stored by asPacket.
		if (!this.dirty)
		{
			packetOut.writeShortLe(this.getCode());
			this.getFirstBlock().copyTo(packetOut);
			this.getSecondBlock().copyTo(packetOut);
			packetOut.writeByte(this.getFlag());
			this.getThirdBlock().copyTo(packetOut);
			this.getFourthBlock().copyTo(packetOut);
			if ((this.getCode() & 32768) != 0)
			{
				// advance moves past one position rather than writing a value, matching the byte
				// parse skipped, so the SessionEntry lands where parse looks for it.
				packetOut.advance(1);
				this.getOptionalBlock().copyTo(packetOut);
			}
		}
		else
		{
			super.copyTo(packetOut);
		}
	}
}
