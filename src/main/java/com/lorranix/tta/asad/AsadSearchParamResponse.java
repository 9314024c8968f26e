/*
 * Holds a response made of three little-endian 32-bit integers followed by a list of AsadObject
 * entries. parse reads these from a TvPacket, and sizeInBytes, asPacket and copyTo encode them
 * back into this packet's own buffer whenever a setter has cleared dirty. The has flags record
 * which fields were set or read. writeWithNames and writeTo use them to render the fields through
 * a PacketWriter, with the infolevel value formatted by AsadValues rather than shown as a plain
 * number.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.tta.common.asad.AsadValues;
import com.lorranix.q.packet.NamedPacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class AsadSearchParamResponse extends TvPacket implements NamedPacketSerializable, Parsable, Transferable2
{


	private int estimatedNumberExist;
	private int infoLevel;
	private int objectsLength;
	/**
	 * Starts as an empty list of AsadObject entries, which is why hasObjects starts true while the
	 * three integer flags start false.
	 */
	private AsadListPacket objects = new AsadListPacket(AsadObject.class);

	private boolean hasEstimatedNumberExist = false;
	private boolean hasInfoLevel = false;
	private boolean hasObjectsLength = false;
	private boolean hasObjects = true;

	private boolean valid = false;
	// true once the fields have been encoded into this packet's buffer
	private boolean dirty = false;
	private boolean encoding = false;
	/**
	 * Encoded length, or -1 when it must be recomputed. Only setObjects clears it, since the three
	 * integers are fixed width.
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

	public final int getEstimatedNumberExist()
	{
		return this.estimatedNumberExist;
	}

	public final void setEstimatedNumberExist(int value)
	{
		this.hasEstimatedNumberExist = true;
		this.estimatedNumberExist = value;
		this.dirty = false;
	}

	public final int getInfoLevel()
	{
		return this.infoLevel;
	}

	public final void setInfoLevel(int value)
	{
		this.hasInfoLevel = true;
		this.infoLevel = value;
		this.dirty = false;
	}

	public final int getObjectsLength()
	{
		return this.objectsLength;
	}

	public final void setObjectsLength(int value)
	{
		this.hasObjectsLength = true;
		this.objectsLength = value;
		this.dirty = false;
	}

	public final AsadListPacket getObjects()
	{
		return this.objects;
	}

	public final void setObjects(AsadListPacket value)
	{
		this.hasObjects = true;
		this.objects = value;
		this.dirty = false;
		this.cachedSize = -1;
	}

	public AsadSearchParamResponse(TvPacket packetIn)
	{
		this.setValid(this.parse(packetIn));
	}

	public final boolean parse(TvPacket packetIn)
	{
		this.setValid(false);
		this.dirty = false;
		this.cachedSize = -1;
		// All presence flags are cleared first, so each one ends up true only for fields actually
		// reached before any failure.
		this.hasEstimatedNumberExist = false;
		this.hasInfoLevel = false;
		this.hasObjectsLength = false;
		this.hasObjects = false;
		// The three integers take 4 bytes each, so 12 bytes are required before anything is read.
		if (packetIn.remaining() < 12)
		{
			return false;
		}
		this.estimatedNumberExist = packetIn.readIntLe();
		this.hasEstimatedNumberExist = true;
		this.infoLevel = packetIn.readIntLe();
		this.hasInfoLevel = true;
		this.objectsLength = packetIn.readIntLe();
		this.hasObjectsLength = true;
		// objectsLength is passed to the list constructor together with a prototype AsadObject,
		// and the list reads its entries from the rest of packetIn.
		this.objects = new AsadListPacket(new AsadObject(), packetIn, this.getObjectsLength());
		// hasObjects is set before the validity check, so a list that failed to read is still
		// rendered by the writers.
		this.hasObjects = true;
		if (!this.objects.isValid())
		{
			return false;
		}
		this.setValid(true);
		return this.isValid();
	}

		public AsadSearchParamResponse() {}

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
		// encoding stops a nested asPacket, reached during copyTo into this same packet, from
		// starting a second encode.
		if (!this.dirty && !this.encoding)
		{
			this.encoding = true;
			this.resize(this.sizeInBytes());
			this.copyTo(this);
			this.encoding = false;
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
		// For example, a list whose sizeInBytes is 40 gives 12 + 40 = 52 bytes.
		size += 12;
		size += this.getObjects().sizeInBytes();
		this.cachedSize = size;
		return size;
	}

	public final synchronized void copyTo(TvPacket packetOut)
	{
		if (!this.dirty)
		{
			packetOut.writeIntLe(this.getEstimatedNumberExist());
			packetOut.writeIntLe(this.getInfoLevel());
			// objectsLength is written exactly as stored. setObjects does not change it.
			packetOut.writeIntLe(this.getObjectsLength());
			this.getObjects().copyTo(packetOut);
		}
		else
		{
			super.copyTo(packetOut);
		}
	}

	/**
	 * fields == null returns !strict, as does a name not found in the array. With strict false, as
	 * every caller here passes, the result is therefore true whether or not the name is listed.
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
		return "AsadSearchParamResponse";
	}

	public final void writeFields(PacketWriter writer)
	{
		this.writeWithNames(writer, null);
	}

	/**
	 * Writes each field that has its presence flag set and skips unset ones silently. With the
	 * false passed to containsField, the fields array does not narrow the output.
	 */
	public final void writeWithNames(PacketWriter writer, String[] fields)
	{
		if (this.hasEstimatedNumberExist)
		{
			String name = "estimated_number_exist";
			if (this.containsField(fields, name, false))
			{
				String value = Integer.toString(this.estimatedNumberExist);
				writer.field(32, "Uint32", name, value);
			}
		}
		if (this.hasInfoLevel)
		{
			String name = "infolevel";
			if (this.containsField(fields, name, false))
			{
				String value = AsadValues.stringOfInfolevelObject(this.infoLevel);
				writer.field(32, "Uint32", name, value);
			}
		}
		if (this.hasObjectsLength)
		{
			String name = "objects_length";
			if (this.containsField(fields, name, false))
			{
				String value = Integer.toString(this.objectsLength);
				writer.field(32, "Uint32", name, value);
			}
		}
		if (this.hasObjects)
		{
			String name = "objects";
			if (this.containsField(fields, name, false))
			{
				String type = "AsadList<AsadObject>";
				writer.userfield(type, name, this.objects);
			}
		}
	}

	/**
	 * Writes the fields in order and stops at the first unset one, writing a "<NOT SET>" entry in
	 * its place. For example, with hasInfoLevel false, only estimated_number_exist and an
	 * infolevel placeholder are written, even if the later fields are set.
	 */
	public void writeTo(PacketWriter writer)
	{
		if (this.hasEstimatedNumberExist)
		{
			String name = "estimated_number_exist";
			String value = Integer.toString(this.estimatedNumberExist);
			writer.field(32, "Uint32", name, value);
			if (this.hasInfoLevel)
			{
				name = "infolevel";
				value = AsadValues.stringOfInfolevelObject(this.infoLevel);
				writer.field(32, "Uint32", name, value);
				if (this.hasObjectsLength)
				{
					name = "objects_length";
					value = Integer.toString(this.objectsLength);
					writer.field(32, "Uint32", name, value);
					if (this.hasObjects)
					{
						name = "objects";
						String type = "AsadList<AsadObject>";
						writer.userfield(type, name, this.objects);
					}
					else
					{
						// The placeholder uses 0 as the first writer argument, where set fields
						// use 32.
						name = "objects";
						String type = "AsadList<AsadObject>";
						value = "<NOT SET>";
						writer.field(0, type, name, value);
					}
				}
				else
				{
					name = "objects_length";
					String type = "Uint32";
					value = "<NOT SET>";
					writer.field(0, type, name, value);
				}
			}
			else
			{
				name = "infolevel";
				String type = "Uint32";
				value = "<NOT SET>";
				writer.field(0, type, name, value);
			}
		}
		else
		{
			String name = "estimated_number_exist";
			String type = "Uint32";
			String value = "<NOT SET>";
			writer.field(0, type, name, value);
		}
	}
}
