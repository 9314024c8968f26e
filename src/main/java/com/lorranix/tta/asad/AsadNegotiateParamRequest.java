/*
 * Holds a negotiation request made of four 32-bit integers followed by software and version
 * strings and a feature list, and converts between those fields and the packet's own byte buffer.
 * parse fills the fields from a source packet in wire order, recording a has flag per field and
 * marking the object valid only if every part reads. Setters replace a field, set its flag and
 * mark the serialized bytes as stale. asPacket and getData rebuild the inherited buffer only when
 * it is stale, sizing it with sizeInBytes and filling it with copyTo. writeWithNames and writeTo
 * list the fields on a PacketWriter.
 */
package com.lorranix.tta.asad;

public class AsadNegotiateParamRequest extends com.lorranix.q.packet.TvPacket implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
	private void setParsed(boolean value) {
		parsed = value;
	}
	public final boolean isValid() {
		return parsed;
	}
	public final int getType() {
		return this.type;
	}
	/**
	 * Clearing dirty makes the next asPacket rebuild the buffer; cachedSize is left alone because
	 * the four integers always count as 16 bytes together.
	 */
	public final void setType(int arg) {
		hasType = true;
		this.type = arg;
		dirty = false;
	}
	public final int getMaxVersionSupported() {
		return this.maxVersionSupported;
	}
	public final void setMaxVersionSupported(int arg) {
		hasMaxVersionSupported = true;
		this.maxVersionSupported = arg;
		dirty = false;
	}
	public final int getVersionNumber() {
		return this.versionNumber;
	}
	public final void setVersionNumber(int arg) {
		hasVersionNumber = true;
		this.versionNumber = arg;
		dirty = false;
	}
	public final int getMaxTransactionHistory() {
		return this.maxTransactionHistory;
	}
	public final void setMaxTransactionHistory(int arg) {
		hasMaxTransactionHistory = true;
		this.maxTransactionHistory = arg;
		dirty = false;
	}
	/**
	 * Returns the held object itself; changes made through it clear neither dirty nor cachedSize
	 * here, so use setSoftware to get the buffer resized and rebuilt.
	 */
	public final com.lorranix.tta.asad.StringValue getSoftware() {
		return this.software;
	}
	/**
	 * Unlike the integer setters, this also resets cachedSize, because a new string can have a
	 * different length and so change sizeInBytes.
	 */
	public final void setSoftware(com.lorranix.tta.asad.StringValue arg) {
		hasSoftware = true;
		this.software = arg;
		dirty = false;
		cachedSize = -1;
	}
	public final com.lorranix.tta.asad.StringValue getVersion() {
		return this.version;
	}
	public final void setVersion(com.lorranix.tta.asad.StringValue arg) {
		hasVersion = true;
		this.version = arg;
		dirty = false;
		cachedSize = -1;
	}
	public final com.lorranix.tta.asad.FeatureList getFeatures() {
		return this.features;
	}
	public final void setFeatures(com.lorranix.tta.asad.FeatureList arg) {
		hasFeatures = true;
		this.features = arg;
		dirty = false;
		cachedSize = -1;
	}
	private int type;
	/**
	 * Each has flag records whether its field was set or read; writeWithNames skips fields whose
	 * flag is false and writeTo stops at the first one.
	 */
	private boolean hasType;
	private int maxVersionSupported;
	private boolean hasMaxVersionSupported;
	private int versionNumber;
	private boolean hasVersionNumber;
	private int maxTransactionHistory;
	private boolean hasMaxTransactionHistory;
	private com.lorranix.tta.asad.StringValue software;
	private boolean hasSoftware;
	private com.lorranix.tta.asad.StringValue version;
	private boolean hasVersion;
	private com.lorranix.tta.asad.FeatureList features;
	private boolean hasFeatures;
	/**
	 * The value isValid reports: true only after parse has read every part.
	 */
	private boolean parsed;
	/**
	 * False while the buffer may not match the fields; every setter and parse clear it, and
	 * asPacket sets it once the buffer is rebuilt.
	 */
	private boolean dirty;
	/**
	 * True while asPacket is rebuilding, so a nested asPacket call in that window skips the
	 * rebuild.
	 */
	private boolean computing;
	/**
	 * Parses source straight away; isValid then tells whether it succeeded. parse resets every has
	 * flag, so the defaults set here only supply values for parts it never reaches.
	 */
	public AsadNegotiateParamRequest(com.lorranix.q.packet.TvPacket source) {
		software = new com.lorranix.tta.asad.StringValue();
		version = new com.lorranix.tta.asad.StringValue();
		features = new com.lorranix.tta.asad.FeatureList();
		hasType = false;
		hasMaxVersionSupported = false;
		hasVersionNumber = false;
		hasMaxTransactionHistory = false;
		hasSoftware = true;
		hasVersion = true;
		hasFeatures = true;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
		setParsed(parse(source));
	}
	/**
	 * Starts with the integers unset and software, version and features as new objects already
	 * flagged as present, ready to be filled through the setters.
	 */
	public AsadNegotiateParamRequest() {
		software = new com.lorranix.tta.asad.StringValue();
		version = new com.lorranix.tta.asad.StringValue();
		features = new com.lorranix.tta.asad.FeatureList();
		hasType = false;
		hasMaxVersionSupported = false;
		hasVersionNumber = false;
		hasMaxTransactionHistory = false;
		hasSoftware = true;
		hasVersion = true;
		hasFeatures = true;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
	}
	/**
	 * Returns false at the first part that is short or invalid, leaving isValid false; fields read
	 * before the failure keep their values and has flags.
	 */
	public final boolean parse(com.lorranix.q.packet.TvPacket source) {
		setParsed(false);
		dirty = false;
		cachedSize = -1;
		hasType = false;
		hasMaxVersionSupported = false;
		hasVersionNumber = false;
		hasMaxTransactionHistory = false;
		hasSoftware = false;
		hasVersion = false;
		hasFeatures = false;
		// A single check covers all four 4-byte integers; the string and list parts check their
		// own length and report the result through isValid.
		if (!(source.remaining() >= 16)) {
			return false;
		}
		type = source.readIntLe();
		hasType = true;
		maxVersionSupported = source.readIntLe();
		hasMaxVersionSupported = true;
		versionNumber = source.readIntLe();
		hasVersionNumber = true;
		maxTransactionHistory = source.readIntLe();
		hasMaxTransactionHistory = true;
		// The has flag is set before the validity check, so a part that failed to read is still
		// listed by writeWithNames.
		software = new com.lorranix.tta.asad.StringValue(source);
		hasSoftware = true;
		if (!software.isValid()) {
			return false;
		}
		version = new com.lorranix.tta.asad.StringValue(source);
		hasVersion = true;
		if (!version.isValid()) {
			return false;
		}
		features = new com.lorranix.tta.asad.FeatureList(source);
		hasFeatures = true;
		if (!features.isValid()) {
			return false;
		}
		parsed = true;
		return isValid();
	}
	private int cachedSize;
	/**
	 * A cachedSize of -1 means unknown. For example, if software, version and features report 6, 5
	 * and 4 bytes, the total is 16 + 6 + 5 + 4 = 31, kept until a setter or parse resets it.
	 */
	public final synchronized int sizeInBytes() {
		if (cachedSize >= 0) {
			return cachedSize;
		}
		int fullSize = 0;
		fullSize += 16; // type, maxVersionSupported, versionNumber, maxTransactionHistory
		fullSize += getSoftware().sizeInBytes();
		fullSize += getVersion().sizeInBytes();
		fullSize += getFeatures().sizeInBytes();
		cachedSize = fullSize;
		return cachedSize;
	}
	/**
	 * Wraps in a new TvPacket the bytes from getData, which are rebuilt first if the fields
	 * changed.
	 */
	public final com.lorranix.q.packet.TvPacket duplicate() {
		return new com.lorranix.q.packet.TvPacket(getData());
	}
	/**
	 * Calls asPacket first so the inherited bytes reflect the current fields.
	 */
	public final byte[] getData() {
		asPacket();
		return super.getData();
	}
	/**
	 * Rebuilds only when dirty is false and no rebuild is running: the buffer is resized to
	 * sizeInBytes and copyTo(this) writes the fields into it. dirty is set only after copyTo
	 * returns, because while it is true copyTo copies the existing buffer instead of writing the
	 * fields.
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
	 * When dirty is true the current buffer is copied as a whole; otherwise each field is written
	 * in the order parse reads them.
	 */
	public final synchronized void copyTo(com.lorranix.q.packet.TvPacket destination) {
		if (dirty) {
			super.copyTo(destination);
			return;
		}
		destination.writeIntLe(getType());
		destination.writeIntLe(getMaxVersionSupported());
		destination.writeIntLe(getVersionNumber());
		destination.writeIntLe(getMaxTransactionHistory());
		getSoftware().copyTo(destination);
		getVersion().copyTo(destination);
		getFeatures().copyTo(destination);
	}
	/**
	 * Returns true when element is one of the names in filter; otherwise, and also for a null
	 * filter, returns the opposite of defaultValue.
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
		return "AsadNegotiateParamRequest";
	}
	/**
	 * A null filter sends every field through matchesFilter's null case.
	 */
	public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter writer) {
		writeWithNames(writer, null);
	}
	/**
	 * Lists each field whose has flag is set and whose name matchesFilter accepts; the integers
	 * appear as 32-bit Uint32 entries, with type rendered by stringOfNegotiateType, and the three
	 * parts go to userfield.
	 */
	public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter writer, String[] filter) {
		if (hasType && matchesFilter(filter, "type", false)) {
			writer.field(32, "Uint32", "type", com.jalnotor.tta.common.asad.AsadValues.stringOfNegotiateType(type));
		}
		if (hasMaxVersionSupported && matchesFilter(filter, "max_version_supported", false)) {
			writer.field(32, "Uint32", "max_version_supported", Integer.toString(maxVersionSupported));
		}
		if (hasVersionNumber && matchesFilter(filter, "versionnumber", false)) {
			writer.field(32, "Uint32", "versionnumber", Integer.toString(versionNumber));
		}
		if (hasMaxTransactionHistory && matchesFilter(filter, "max_transaction_history", false)) {
			writer.field(32, "Uint32", "max_transaction_history", Integer.toString(maxTransactionHistory));
		}
		if (hasSoftware && matchesFilter(filter, "software", false)) {
			writer.userfield("AsadString", "software", software);
		}
		if (hasVersion && matchesFilter(filter, "version", false)) {
			writer.userfield("AsadString", "version", version);
		}
		if (hasFeatures && matchesFilter(filter, "features", false)) {
			writer.userfield("AsadFeatureList", "features", features);
		}
	}
	/**
	 * Lists the fields in order and stops at the first one whose has flag is false, writing a
	 * zero-width <NOT SET> entry for it. For example, if parse failed the 16-byte check, only type
	 * appears, as <NOT SET>.
	 */
	public void writeTo(com.jalnotor.cid.genstruct.PacketWriter writer) {
		if (hasType) {
			writer.field(32, "Uint32", "type", com.jalnotor.tta.common.asad.AsadValues.stringOfNegotiateType(type));
		} else {
			writer.field(0, "Uint32", "type", "<NOT SET>");
			return;
		}
		if (hasMaxVersionSupported) {
			writer.field(32, "Uint32", "max_version_supported", Integer.toString(maxVersionSupported));
		} else {
			writer.field(0, "Uint32", "max_version_supported", "<NOT SET>");
			return;
		}
		if (hasVersionNumber) {
			writer.field(32, "Uint32", "versionnumber", Integer.toString(versionNumber));
		} else {
			writer.field(0, "Uint32", "versionnumber", "<NOT SET>");
			return;
		}
		if (hasMaxTransactionHistory) {
			writer.field(32, "Uint32", "max_transaction_history", Integer.toString(maxTransactionHistory));
		} else {
			writer.field(0, "Uint32", "max_transaction_history", "<NOT SET>");
			return;
		}
		if (hasSoftware) {
			writer.userfield("AsadString", "software", software);
		} else {
			writer.field(0, "AsadString", "software", "<NOT SET>");
			return;
		}
		if (hasVersion) {
			writer.userfield("AsadString", "version", version);
		} else {
			writer.field(0, "AsadString", "version", "<NOT SET>");
			return;
		}
		if (hasFeatures) {
			writer.userfield("AsadFeatureList", "features", features);
		} else {
			writer.field(0, "AsadFeatureList", "features", "<NOT SET>");
			return;
		}
	}
}
