/*
 * Holds an object header made of a name followed by four 64-bit values and a 32-bit typeAtom, and
 * converts between those fields and the packet's own byte buffer. parse reads the name first, then
 * checks that 36 bytes remain for the fixed fields. Setters replace a field and mark the buffer
 * stale; only setName resets the cached size, since the fixed fields always add 36 bytes. asPacket
 * and getData rebuild the buffer through sizeInBytes and copyTo, and writeWithNames and writeTo
 * list the fields.
 */
package com.lorranix.tta.asad;

public class AsadObjectHeader extends com.lorranix.q.packet.TvPacket implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
	private void setParsed(boolean value) {
		parsed = value;
	}
	public final boolean isValid() {
		return parsed;
	}
	/**
	 * Returns the held name itself; changes made through it do not reset dirty or cachedSize here,
	 * so setName is the way to get the buffer rebuilt.
	 */
	public final com.lorranix.tta.asad.NameValue getName() {
		return this.name;
	}
	/**
	 * Resets cachedSize because a new name can change the total size.
	 */
	public final void setName(com.lorranix.tta.asad.NameValue arg) {
		hasName = true;
		this.name = arg;
		dirty = false;
		cachedSize = -1;
	}
	public final long getSerial() {
		return this.serial;
	}
	/**
	 * cachedSize is kept because serial always takes 8 bytes.
	 */
	public final void setSerial(long arg) {
		hasSerial = true;
		this.serial = arg;
		dirty = false;
	}
	public final long getRefresh() {
		return this.refresh;
	}
	public final void setRefresh(long arg) {
		hasRefresh = true;
		this.refresh = arg;
		dirty = false;
	}
	public final long getMinimumTtl() {
		return this.minimumTtl;
	}
	public final void setMinimumTtl(long arg) {
		hasMinimumTtl = true;
		this.minimumTtl = arg;
		dirty = false;
	}
	public final long getMaximumTtl() {
		return this.maximumTtl;
	}
	public final void setMaximumTtl(long arg) {
		hasMaximumTtl = true;
		this.maximumTtl = arg;
		dirty = false;
	}
	public final int getTypeAtom() {
		return this.typeAtom;
	}
	public final void setTypeAtom(int arg) {
		hasTypeAtom = true;
		this.typeAtom = arg;
		dirty = false;
	}
	private com.lorranix.tta.asad.NameValue name;
	/**
	 * Has flags record which fields were set or read; writeWithNames skips unset fields and
	 * writeTo stops at the first one.
	 */
	private boolean hasName;
	private long serial;
	private boolean hasSerial;
	private long refresh;
	private boolean hasRefresh;
	private long minimumTtl;
	private boolean hasMinimumTtl;
	private long maximumTtl;
	private boolean hasMaximumTtl;
	private int typeAtom;
	private boolean hasTypeAtom;
	private boolean parsed;
	/**
	 * False while the buffer may not match the fields; setters and parse clear it, and asPacket
	 * sets it after rebuilding.
	 */
	private boolean dirty;
	/**
	 * True while asPacket is rebuilding, so a nested call skips the rebuild.
	 */
	private boolean computing;
	/**
	 * Parses source at once; isValid reports whether the name and all fixed fields read.
	 */
	public AsadObjectHeader(com.lorranix.q.packet.TvPacket source) {
		name = new com.lorranix.tta.asad.NameValue();
		hasName = true;
		hasSerial = false;
		hasRefresh = false;
		hasMinimumTtl = false;
		hasMaximumTtl = false;
		hasTypeAtom = false;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
		setParsed(parse(source));
	}
	/**
	 * name starts as a new object flagged present, while the numeric fields start unset at 0.
	 */
	public AsadObjectHeader() {
		name = new com.lorranix.tta.asad.NameValue();
		hasName = true;
		hasSerial = false;
		hasRefresh = false;
		hasMinimumTtl = false;
		hasMaximumTtl = false;
		hasTypeAtom = false;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
	}
	/**
	 * Returns false if the name is invalid or fewer than 36 bytes follow it; isValid then stays
	 * false, and a failure at the name leaves hasName true but every numeric flag false.
	 */
	public final boolean parse(com.lorranix.q.packet.TvPacket source) {
		setParsed(false);
		dirty = false;
		cachedSize = -1;
		hasName = false;
		hasSerial = false;
		hasRefresh = false;
		hasMinimumTtl = false;
		hasMaximumTtl = false;
		hasTypeAtom = false;
		name = new com.lorranix.tta.asad.NameValue(source);
		hasName = true;
		if (!name.isValid()) {
			return false;
		}
		// 36 bytes are four 8-byte values plus one 4-byte typeAtom, checked once before any of
		// them is read.
		if (!(source.remaining() >= 36)) {
			return false;
		}
		serial = source.readLongLe();
		hasSerial = true;
		refresh = source.readLongLe();
		hasRefresh = true;
		minimumTtl = source.readLongLe();
		hasMinimumTtl = true;
		maximumTtl = source.readLongLe();
		hasMaximumTtl = true;
		typeAtom = source.readIntLe();
		hasTypeAtom = true;
		parsed = true;
		return isValid();
	}
	private int cachedSize;
	/**
	 * A cachedSize of -1 means unknown. For example, a 10-byte name gives 10 + 8 + 8 + 8 + 8 + 4 =
	 * 46.
	 */
	public final synchronized int sizeInBytes() {
		if (cachedSize >= 0) {
			return cachedSize;
		}
		int fullSize = 0;
		fullSize += getName().sizeInBytes();
		fullSize += 8; // serial
		fullSize += 8; // refresh
		fullSize += 8; // minimumTtl
		fullSize += 8; // maximumTtl
		fullSize += 4; // typeAtom
		cachedSize = fullSize;
		return cachedSize;
	}
	public final com.lorranix.q.packet.TvPacket duplicate() {
		return new com.lorranix.q.packet.TvPacket(getData());
	}
	/**
	 * Calls asPacket first so the returned bytes match the fields.
	 */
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
	 * When stale, writes the name and then the five fixed fields in the same order parse reads
	 * them.
	 */
	public final synchronized void copyTo(com.lorranix.q.packet.TvPacket destination) {
		if (dirty) {
			super.copyTo(destination);
			return;
		}
		getName().copyTo(destination);
		destination.writeLongLe(getSerial());
		destination.writeLongLe(getRefresh());
		destination.writeLongLe(getMinimumTtl());
		destination.writeLongLe(getMaximumTtl());
		destination.writeIntLe(getTypeAtom());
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
		return "AsadObjectHeader";
	}
	public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter writer) {
		writeWithNames(writer, null);
	}
	/**
	 * Lists each flagged field that matchesFilter accepts; the four long fields appear as 64-bit
	 * Uint64 entries, and typeAtom as a 32-bit entry rendered by stringOfAtomsClass.
	 */
	public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter writer, String[] filter) {
		if (hasName && matchesFilter(filter, "name", false)) {
			writer.userfield("AsadName", "name", name);
		}
		if (hasSerial && matchesFilter(filter, "serial", false)) {
			writer.field(64, "Uint64", "serial", Long.toString(serial));
		}
		if (hasRefresh && matchesFilter(filter, "refresh", false)) {
			writer.field(64, "Uint64", "refresh", Long.toString(refresh));
		}
		if (hasMinimumTtl && matchesFilter(filter, "minimum_ttl", false)) {
			writer.field(64, "Uint64", "minimum_ttl", Long.toString(minimumTtl));
		}
		if (hasMaximumTtl && matchesFilter(filter, "maximum_ttl", false)) {
			writer.field(64, "Uint64", "maximum_ttl", Long.toString(maximumTtl));
		}
		if (hasTypeAtom && matchesFilter(filter, "typeatom", false)) {
			writer.field(32, "Uint32", "typeatom", com.jalnotor.tta.common.asad.AsadValues.stringOfAtomsClass(typeAtom));
		}
	}
	/**
	 * Stops at the first unset field after writing a zero-width <NOT SET> entry; for example, if
	 * parse stopped at the 36-byte check, the name is listed and serial appears as <NOT SET>.
	 */
	public void writeTo(com.jalnotor.cid.genstruct.PacketWriter writer) {
		if (hasName) {
			writer.userfield("AsadName", "name", name);
		} else {
			writer.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
		if (hasSerial) {
			writer.field(64, "Uint64", "serial", Long.toString(serial));
		} else {
			writer.field(0, "Uint64", "serial", "<NOT SET>");
			return;
		}
		if (hasRefresh) {
			writer.field(64, "Uint64", "refresh", Long.toString(refresh));
		} else {
			writer.field(0, "Uint64", "refresh", "<NOT SET>");
			return;
		}
		if (hasMinimumTtl) {
			writer.field(64, "Uint64", "minimum_ttl", Long.toString(minimumTtl));
		} else {
			writer.field(0, "Uint64", "minimum_ttl", "<NOT SET>");
			return;
		}
		if (hasMaximumTtl) {
			writer.field(64, "Uint64", "maximum_ttl", Long.toString(maximumTtl));
		} else {
			writer.field(0, "Uint64", "maximum_ttl", "<NOT SET>");
			return;
		}
		if (hasTypeAtom) {
			writer.field(32, "Uint32", "typeatom", com.jalnotor.tta.common.asad.AsadValues.stringOfAtomsClass(typeAtom));
		} else {
			writer.field(0, "Uint32", "typeatom", "<NOT SET>");
			return;
		}
	}
}
