/*
 * Holds a negotiation response made of three 32-bit integers, a name, software and version
 * strings, and a feature list that is present only when versionToUse is 2 or more. parse reads
 * these in wire order, setting a has flag per field and marking the object valid only if every
 * part reads. Setters replace a field and mark the buffer stale. asPacket and getData rebuild the
 * buffer from sizeInBytes and copyTo, and sizeInBytes, copyTo and writeTo apply the same version
 * test to features. writeWithNames and writeTo list the fields on a PacketWriter.
 */
package com.lorranix.tta.asad;

public class AsadNegotiateParamResponse extends com.lorranix.q.packet.TvPacket implements com.lorranix.q.packet.NamedPacketSerializable, com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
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
	 * cachedSize is kept because type is always 4 of the fixed 12 integer bytes.
	 */
	public final void setType(int arg) {
		hasType = true;
		this.type = arg;
		dirty = false;
	}
	public final int getVersionToUse() {
		return this.versionToUse;
	}
	/**
	 * Also resets cachedSize, because versionToUse decides whether features count toward
	 * sizeInBytes.
	 */
	public final void setVersionToUse(int arg) {
		hasVersionToUse = true;
		this.versionToUse = arg;
		dirty = false;
		cachedSize = -1;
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
	 * Returns the held object itself; changes made through it do not reset dirty or cachedSize
	 * here, so setTfnPrefix is the way to get the buffer rebuilt.
	 */
	public final com.lorranix.tta.asad.NameValue getTfnPrefix() {
		return this.tfnPrefix;
	}
	/**
	 * Resets cachedSize because the new name can have a different length.
	 */
	public final void setTfnPrefix(com.lorranix.tta.asad.NameValue arg) {
		hasTfnPrefix = true;
		this.tfnPrefix = arg;
		dirty = false;
		cachedSize = -1;
	}
	public final com.lorranix.tta.asad.StringValue getSoftware() {
		return this.software;
	}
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
	private boolean hasType;
	private int versionToUse;
	private boolean hasVersionToUse;
	private int maxTransactionHistory;
	private boolean hasMaxTransactionHistory;
	private com.lorranix.tta.asad.NameValue tfnPrefix;
	/**
	 * Has flags record which fields were set or read; they gate writeWithNames and end writeTo at
	 * the first unset field.
	 */
	private boolean hasTfnPrefix;
	private com.lorranix.tta.asad.StringValue software;
	private boolean hasSoftware;
	private com.lorranix.tta.asad.StringValue version;
	private boolean hasVersion;
	private com.lorranix.tta.asad.FeatureList features;
	private boolean hasFeatures;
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
	 * Parses source at once; isValid reports the outcome, and parse resets every has flag before
	 * reading.
	 */
	public AsadNegotiateParamResponse(com.lorranix.q.packet.TvPacket source) {
		tfnPrefix = new com.lorranix.tta.asad.NameValue();
		software = new com.lorranix.tta.asad.StringValue();
		version = new com.lorranix.tta.asad.StringValue();
		features = new com.lorranix.tta.asad.FeatureList();
		hasType = false;
		hasVersionToUse = false;
		hasMaxTransactionHistory = false;
		hasTfnPrefix = true;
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
	 * versionToUse starts at 0, so features is left out of sizeInBytes and copyTo until
	 * versionToUse is set to 2 or more, even though hasFeatures starts true.
	 */
	public AsadNegotiateParamResponse() {
		tfnPrefix = new com.lorranix.tta.asad.NameValue();
		software = new com.lorranix.tta.asad.StringValue();
		version = new com.lorranix.tta.asad.StringValue();
		features = new com.lorranix.tta.asad.FeatureList();
		hasType = false;
		hasVersionToUse = false;
		hasMaxTransactionHistory = false;
		hasTfnPrefix = true;
		hasSoftware = true;
		hasVersion = true;
		hasFeatures = true;
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
	}
	/**
	 * Returns false at the first short or invalid part; fields read before it keep their values
	 * and flags, and isValid stays false.
	 */
	public final boolean parse(com.lorranix.q.packet.TvPacket source) {
		setParsed(false);
		dirty = false;
		cachedSize = -1;
		hasType = false;
		hasVersionToUse = false;
		hasMaxTransactionHistory = false;
		hasTfnPrefix = false;
		hasSoftware = false;
		hasVersion = false;
		hasFeatures = false;
		// Covers only the three integers; the name, strings and list check their own length
		// through isValid.
		if (!(source.remaining() >= 12)) {
			return false;
		}
		type = source.readIntLe();
		hasType = true;
		versionToUse = source.readIntLe();
		hasVersionToUse = true;
		maxTransactionHistory = source.readIntLe();
		hasMaxTransactionHistory = true;
		// Each part's has flag is set before its validity check, so a part that failed still shows
		// in writeWithNames.
		tfnPrefix = new com.lorranix.tta.asad.NameValue(source);
		hasTfnPrefix = true;
		if (!tfnPrefix.isValid()) {
			return false;
		}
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
		// Uses the versionToUse just read: at 2 or more features must follow and be valid; below 2
		// hasFeatures stays false and parsing succeeds after version, for example with
		// versionToUse 1.
		if (getVersionToUse() >= 2) {
			features = new com.lorranix.tta.asad.FeatureList(source);
			hasFeatures = true;
			if (!features.isValid()) {
				return false;
			}
		}
		parsed = true;
		return isValid();
	}
	private int cachedSize;
	/**
	 * A cachedSize of -1 means unknown. With versionToUse 2 and parts of 8, 6, 5 and 4 bytes the
	 * total is 12 + 8 + 6 + 5 + 4 = 35; with versionToUse 1 the 4 feature bytes drop out, giving
	 * 31.
	 */
	public final synchronized int sizeInBytes() {
		if (cachedSize >= 0) {
			return cachedSize;
		}
		int fullSize = 0;
		fullSize += 12; // type, versionToUse, maxTransactionHistory
		fullSize += getTfnPrefix().sizeInBytes();
		fullSize += getSoftware().sizeInBytes();
		fullSize += getVersion().sizeInBytes();
		if (getVersionToUse() >= 2) {
			fullSize += getFeatures().sizeInBytes();
		}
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
	 * Rebuilds only when dirty is false and not already computing: the buffer is resized to
	 * sizeInBytes and copyTo(this) fills it. dirty is set after copyTo, since while it is true
	 * copyTo copies the buffer instead of writing fields.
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
	 * Copies the current buffer when dirty is true; otherwise writes the fields in parse order.
	 */
	public final synchronized void copyTo(com.lorranix.q.packet.TvPacket destination) {
		if (dirty) {
			super.copyTo(destination);
			return;
		}
		destination.writeIntLe(getType());
		destination.writeIntLe(getVersionToUse());
		destination.writeIntLe(getMaxTransactionHistory());
		getTfnPrefix().copyTo(destination);
		getSoftware().copyTo(destination);
		getVersion().copyTo(destination);
		// Same version test as parse and sizeInBytes, so the bytes written match the size the
		// buffer was resized to.
		if (getVersionToUse() >= 2) {
			getFeatures().copyTo(destination);
		}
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
		return "AsadNegotiateParamResponse";
	}
	public final void writeFields(com.jalnotor.cid.genstruct.PacketWriter writer) {
		writeWithNames(writer, null);
	}
	/**
	 * Lists each flagged field that matchesFilter accepts; tfnPrefix is shown under the name
	 * servertfnprefix, and features is shown whenever hasFeatures is set, without the version test
	 * writeTo applies.
	 */
	public final void writeWithNames(com.jalnotor.cid.genstruct.PacketWriter writer, String[] filter) {
		if (hasType && matchesFilter(filter, "type", false)) {
			writer.field(32, "Uint32", "type", com.jalnotor.tta.common.asad.AsadValues.stringOfNegotiateType(type));
		}
		if (hasVersionToUse && matchesFilter(filter, "versiontouse", false)) {
			writer.field(32, "Uint32", "versiontouse", Integer.toString(versionToUse));
		}
		if (hasMaxTransactionHistory && matchesFilter(filter, "max_transaction_history", false)) {
			writer.field(32, "Uint32", "max_transaction_history", Integer.toString(maxTransactionHistory));
		}
		if (hasTfnPrefix && matchesFilter(filter, "servertfnprefix", false)) {
			writer.userfield("AsadName", "servertfnprefix", tfnPrefix);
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
	 * Stops at the first field whose has flag is false after writing a zero-width <NOT SET> entry
	 * for it.
	 */
	public void writeTo(com.jalnotor.cid.genstruct.PacketWriter writer) {
		if (hasType) {
			writer.field(32, "Uint32", "type", com.jalnotor.tta.common.asad.AsadValues.stringOfNegotiateType(type));
		} else {
			writer.field(0, "Uint32", "type", "<NOT SET>");
			return;
		}
		if (hasVersionToUse) {
			writer.field(32, "Uint32", "versiontouse", Integer.toString(versionToUse));
		} else {
			writer.field(0, "Uint32", "versiontouse", "<NOT SET>");
			return;
		}
		if (hasMaxTransactionHistory) {
			writer.field(32, "Uint32", "max_transaction_history", Integer.toString(maxTransactionHistory));
		} else {
			writer.field(0, "Uint32", "max_transaction_history", "<NOT SET>");
			return;
		}
		if (hasTfnPrefix) {
			writer.userfield("AsadName", "servertfnprefix", tfnPrefix);
		} else {
			writer.field(0, "AsadName", "servertfnprefix", "<NOT SET>");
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
		// features is considered only for versionToUse 2 or more; below that the listing ends
		// after version.
		if (getVersionToUse() >= 2) {
			if (hasFeatures) {
				writer.userfield("AsadFeatureList", "features", features);
			} else {
				writer.field(0, "AsadFeatureList", "features", "<NOT SET>");
				return;
			}
		}
	}
}
