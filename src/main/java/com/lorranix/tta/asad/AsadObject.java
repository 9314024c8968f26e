/*
 * Holds an object made of a header, a 32-bit attributesLength and a list of AsadAttribute entries,
 * and converts between these fields and the packet's own byte buffer. parse reads the header, then
 * the length, then the list using that length, setting the valid flag only when all three succeed.
 * Setters replace a field and mark the buffer stale, and asPacket and getData rebuild it through
 * sizeInBytes and copyTo. writeWithNames and writeTo list the fields on a PacketWriter.
 */
package com.lorranix.tta.asad;

public class AsadObject extends com.lorranix.q.packet.TvPacket implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
	private void setParsed(boolean value) {
		parsed = value;
	}
	public final boolean isValid() {
		return parsed;
	}
	/**
	 * Returns the held header itself; changes made through it do not reset dirty or cachedSize
	 * here.
	 */
	public final com.lorranix.tta.asad.AsadObjectHeader getHeader() {
		return this.header;
	}
	public final void setHeader(com.lorranix.tta.asad.AsadObjectHeader arg) {
		hasHeader = true;
		this.header = arg;
		dirty = false;
		cachedSize = -1;
	}
	public final int getAttributesLength() {
		return this.attributesLength;
	}
	/**
	 * cachedSize is kept because the length field is always 4 bytes. The value is stored as given
	 * and not derived from attributes, so keeping the two consistent is left to the caller.
	 */
	public final void setAttributesLength(int arg) {
		hasAttributesLength = true;
		this.attributesLength = arg;
		dirty = false;
	}
	public final com.lorranix.tta.asad.AsadListPacket getAttributes() {
		return this.attributes;
	}
	public final void setAttributes(com.lorranix.tta.asad.AsadListPacket arg) {
		hasAttributes = true;
		this.attributes = arg;
		dirty = false;
		cachedSize = -1;
	}
	private com.lorranix.tta.asad.AsadObjectHeader header;
	private boolean hasHeader;
	private int attributesLength;
	private boolean hasAttributesLength;
	private com.lorranix.tta.asad.AsadListPacket attributes;
	private boolean hasAttributes;
	private boolean parsed;
	private boolean dirty;
	private boolean computing;
	/**
	 * Parses source at once; isValid reports whether header, length and list all read.
	 */
	public AsadObject(com.lorranix.q.packet.TvPacket source) {
		header = new com.lorranix.tta.asad.AsadObjectHeader();
		attributes = new com.lorranix.tta.asad.AsadListPacket(AsadAttribute.class);
		hasHeader = true;
		hasAttributesLength = false;
		hasAttributes = true;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
		setParsed(parse(source));
	}
	/**
	 * header and attributes start as new objects flagged present, while attributesLength starts
	 * unset at 0.
	 */
	public AsadObject() {
		header = new com.lorranix.tta.asad.AsadObjectHeader();
		attributes = new com.lorranix.tta.asad.AsadListPacket(AsadAttribute.class);
		hasHeader = true;
		hasAttributesLength = false;
		hasAttributes = true;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
	}
	/**
	 * Returns false at the first failing part, leaving isValid false; parts read before it keep
	 * their values and flags.
	 */
	public final boolean parse(com.lorranix.q.packet.TvPacket source) {
		setParsed(false);
		dirty = false;
		cachedSize = -1;
		hasHeader = false;
		hasAttributesLength = false;
		hasAttributes = false;
		// The header is read before any length check, because its own size is found only while
		// reading it.
		header = new com.lorranix.tta.asad.AsadObjectHeader(source);
		hasHeader = true;
		if (!header.isValid()) {
			return false;
		}
		// Needs the 4 bytes of attributesLength before the list can be read.
		if (!(source.remaining() >= 4)) {
			return false;
		}
		attributesLength = source.readIntLe();
		hasAttributesLength = true;
		// The list is read with an AsadAttribute instance and the attributesLength just read as
		// its length argument.
		attributes = new com.lorranix.tta.asad.AsadListPacket(new AsadAttribute(), source, getAttributesLength());
		hasAttributes = true;
		if (!attributes.isValid()) {
			return false;
		}
		parsed = true;
		return isValid();
	}
	private int cachedSize;
	/**
	 * A cachedSize of -1 means unknown. For example, a 50-byte header and a 20-byte list give 50 +
	 * 4 + 20 = 74.
	 */
	public final synchronized int sizeInBytes() {
		if (cachedSize >= 0) {
			return cachedSize;
		}
		int fullSize = 0;
		fullSize += getHeader().sizeInBytes();
		fullSize += 4; // attributesLength
		fullSize += getAttributes().sizeInBytes();
		cachedSize = fullSize;
		return cachedSize;
	}
	public final com.lorranix.q.packet.TvPacket duplicate() {
		return new com.lorranix.q.packet.TvPacket(getData());
	}
	public final byte[] getData() {
		asPacket();
		return super.getData();
	}
	/**
	 * Rebuilds only when dirty is false and not already computing; dirty is set after
	 * copyTo(this), since while it is true copyTo copies the buffer instead of writing the fields.
	 */
	public final synchronized com.lorranix.q.packet.TvPacket asPacket() {
		if (dirty == false && computing == false) {
			computing = true;
			this.resize(sizeInBytes());
			copyTo(this);
			computing = false;
			dirty = true;
		}
		return super.asPacket();
	}
	/**
	 * When stale, writes the header, then the stored attributesLength, then the list, the same
	 * order parse reads them.
	 */
	public final synchronized void copyTo(com.lorranix.q.packet.TvPacket destination) {
		if (dirty) {
			super.copyTo(destination);
			return;
		}
		getHeader().copyTo(destination);
		destination.writeIntLe(getAttributesLength());
		getAttributes().copyTo(destination);
	}
	/**
	 * True when element is listed in filter; otherwise, including a null filter, the opposite of
	 * defaultValue.
	 */
	private boolean matchesFilter(String[] filter, String element, boolean defaultValue) {
		if (filter == null) {
			if (defaultValue) {
				return false;
			}
			return true;
		}
		for (int elem=0; elem<filter.length; ++elem) {
			if (element.equals(filter[elem])) {
				return true;
			}
		}
		if (defaultValue) {
			return false;
		}
		return true;
	}
	public final String getTypeName() {
		return "AsadObject";
	}
	public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter writer) {
		writeWithNames(writer, null);
	}
	/**
	 * Lists each flagged field that matchesFilter accepts; the header and list go to userfield,
	 * the length as a 32-bit Uint32.
	 */
	public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter writer, String[] filter) {
		if (hasHeader && matchesFilter(filter, "header", false)) {
			writer.userfield("AsadObjectHeader", "header", header);
		}
		if (hasAttributesLength && matchesFilter(filter, "attributes_length", false)) {
			writer.field(32, "Uint32", "attributes_length", Integer.toString(attributesLength));
		}
		if (hasAttributes && matchesFilter(filter, "attributes", false)) {
			writer.userfield("AsadList<AsadAttribute>", "attributes", attributes);
		}
	}
	/**
	 * Stops at the first unset field after writing a zero-width <NOT SET> entry for it.
	 */
	public void writeTo(com.jalnotor.cid.genstruct.PacketWriter writer) {
		if (hasHeader) {
			writer.userfield("AsadObjectHeader", "header", header);
		} else {
			writer.field(0, "AsadObjectHeader", "header", "<NOT SET>");
			return;
		}
		if (hasAttributesLength) {
			writer.field(32, "Uint32", "attributes_length", Integer.toString(attributesLength));
		} else {
			writer.field(0, "Uint32", "attributes_length", "<NOT SET>");
			return;
		}
		if (hasAttributes) {
			writer.userfield("AsadList<AsadAttribute>", "attributes", attributes);
		} else {
			writer.field(0, "AsadList<AsadAttribute>", "attributes", "<NOT SET>");
			return;
		}
	}
}
