/*
 * Holds a value entry made of two little-endian 32-bit integers, a syntax atom and a locale,
 * followed by a BinaryValue. parse reads the entry from a TvPacket and sets a presence flag for
 * each field as it is reached. Encoding back into this packet's own buffer happens lazily in
 * asPacket or getData after a setter clears dirty. The presence flags also drive the two
 * PacketWriter renderers. In both of them the syntax atom is formatted through AsadValues, while
 * the locale is written as a decimal number.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadValueEntry extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2
{


	private int syntaxAtom;
	private int locale;
	private BinaryValue value = new BinaryValue();

	private boolean hasSyntaxAtom = false;
	private boolean hasLocale = false;
	/**
	 * The value starts as an empty BinaryValue and so counts as present from the start. The two
	 * integers count as absent until they are set or read.
	 */
	private boolean hasValue = true;

	private boolean valid = false;
	// true once the fields have been encoded into this packet's buffer
	private boolean dirty = false;
	private boolean busy = false;
	/**
	 * Encoded length, or -1 when it must be recomputed. Only setValue clears it, since the two
	 * integers are always 8 bytes together.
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

	public final int getSyntaxAtom()
	{
		return this.syntaxAtom;
	}

	public final void setSyntaxAtom(int value)
	{
		this.hasSyntaxAtom = true;
		this.syntaxAtom = value;
		this.dirty = false;
	}

	public final int getLocale()
	{
		return this.locale;
	}

	public final void setLocale(int value)
	{
		this.hasLocale = true;
		this.locale = value;
		this.dirty = false;
	}

	public final BinaryValue getValue()
	{
		return this.value;
	}

	public final void setValue(BinaryValue value)
	{
		this.hasValue = true;
		this.value = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public AsadValueEntry(TvPacket packetIn)
	{
		this.setValid(this.parse(packetIn));
	}

	public final boolean parse(TvPacket packetIn)
	{
		this.setValid(false);
		this.dirty = false;
		this.cachedSize = -1;
		// The flags are cleared so that only fields reached in this parse are marked present.
		this.hasSyntaxAtom = false;
		this.hasLocale = false;
		this.hasValue = false;
		// Both integers must fit, 4 bytes each, before either is read; the BinaryValue checks its
		// own length.
		if (packetIn.remaining() < 8)
		{
			return false;
		}
		this.syntaxAtom = packetIn.readIntLe();
		this.hasSyntaxAtom = true;
		this.locale = packetIn.readIntLe();
		this.hasLocale = true;
		this.value = new BinaryValue(packetIn);
		// hasValue is set before the validity check, so a value that failed to read is still
		// rendered.
		this.hasValue = true;
		if (!this.value.isValid())
		{
			return false;
		}
		this.setValid(true);
		return this.isValid();
	}

		public AsadValueEntry() {}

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
		// busy keeps a nested asPacket, reached while copyTo writes into this packet, from
		// encoding twice.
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
		// For example, a BinaryValue whose sizeInBytes is 10 gives 8 + 10 = 18 bytes.
		size += 8;
		size += this.getValue().sizeInBytes();
		this.cachedSize = size;
		return size;
	}

	public final synchronized void copyTo(TvPacket packetOut)
	{
		// Before encoding, the three fields are written in parse order. After that, the inherited
		// copy passes on the bytes stored by asPacket.
		if (!this.dirty)
		{
			packetOut.writeIntLe(this.getSyntaxAtom());
			packetOut.writeIntLe(this.getLocale());
			this.getValue().copyTo(packetOut);
		}
		else
		{
			super.copyTo(packetOut);
		}
	}

	/**
	 * A null array and a missing name both return !strict. With strict false, as every caller here
	 * passes, the result is true for any name.
	 */
	private final boolean containsField(String[] fields, String field, boolean strict)
	{
		if (fields == null)
		{
			return !strict;
		}
		for (int i = 0; i < fields.length; i++)
		{
			if (field.equals(fields[i]))
			{
				return true;
			}
		}
		return !strict;
	}

	public final String getTypeName()
	{
		// This name differs from the class name and is what writers receive as the type.
		return "AsadValue";
	}

	public final void writeFields(PacketWriter writer)
	{
		this.writeWithNames(writer, null);
	}

	/**
	 * Writes each present field and skips absent ones. The false passed to containsField means the
	 * fields array does not limit what is written.
	 */
	public final void writeWithNames(PacketWriter writer, String[] fields)
	{
		if (this.hasSyntaxAtom)
		{
			String name = "syntaxatom";
			if (this.containsField(fields, name, false))
			{
				String value = AsadValues.stringOfAtomsSyntax(this.syntaxAtom);
				writer.field(32, "Uint32", name, value);
			}
		}
		if (this.hasLocale)
		{
			String name = "locale";
			if (this.containsField(fields, name, false))
			{
				String value = Integer.toString(this.locale);
				writer.field(32, "Uint32", name, value);
			}
		}
		if (this.hasValue)
		{
			String name = "value";
			if (this.containsField(fields, name, false))
			{
				String type = "AsadBinary";
				writer.userfield(type, name, this.value);
			}
		}
	}

	/**
	 * Fields are written in order until the first absent one, which is written as a "<NOT SET>"
	 * placeholder; nothing after it is written. For example, with hasLocale false, the output is
	 * syntaxatom followed by a locale placeholder, and the value is omitted.
	 */
	public void writeTo(PacketWriter writer)
	{
		if (this.hasSyntaxAtom)
		{
			String name = "syntaxatom";
			String value = AsadValues.stringOfAtomsSyntax(this.syntaxAtom);
			writer.field(32, "Uint32", name, value);
			if (this.hasLocale)
			{
				name = "locale";
				value = Integer.toString(this.locale);
				writer.field(32, "Uint32", name, value);
				if (this.hasValue)
				{
					name = "value";
					String type = "AsadBinary";
					writer.userfield(type, name, this.value);
				}
				else
				{
					name = "value";
					String type = "AsadBinary";
					value = "<NOT SET>";
					writer.field(0, type, name, value);
				}
			}
			else
			{
				name = "locale";
				String type = "Uint32";
				value = "<NOT SET>";
				writer.field(0, type, name, value);
			}
		}
		else
		{
			// The placeholder passes 0 where set fields pass 32, and uses the Uint32 type name.
			String name = "syntaxatom";
			String type = "Uint32";
			String value = "<NOT SET>";
			writer.field(0, type, name, value);
		}
	}
}
