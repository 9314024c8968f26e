/*
 * Wraps a single 32-bit value, read with readIntLe and written with writeIntLe, and rebuilds its
 * own 4-byte buffer from that value when it changes. It has no has flags or PacketWriter listing.
 */
package com.lorranix.tta.asad;

public class AsadUint32 extends com.lorranix.q.packet.TvPacket implements com.lorranix.q.packet.Parsable, com.lorranix.q.packet.Transferable2 {
	private void setParsed(boolean value) {
		parsed = value;
	}
	public final boolean isValid() {
		return parsed;
	}
	public final int getValue() {
		return this.value;
	}
	/**
	 * Clears dirty so the next asPacket rewrites the 4 bytes; cachedSize needs no reset because
	 * the size is always 4.
	 */
	public final void setValue(int arg) {
		this.value = arg;
		dirty = false;
	}
	private int value;
	private boolean parsed;
	private boolean dirty;
	private boolean computing;
	public AsadUint32(com.lorranix.q.packet.TvPacket source) {
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
		setParsed(parse(source));
	}
	public AsadUint32() {
		parsed = false;
		dirty = false;
		computing = false;
		cachedSize = -1;
	}
	/**
	 * Returns false with value unchanged when fewer than 4 bytes remain.
	 */
	public final boolean parse(com.lorranix.q.packet.TvPacket source) {
		setParsed(false);
		dirty = false;
		cachedSize = -1;
		if (!(source.remaining() >= 4)) {
			return false;
		}
		value = source.readIntLe();
		parsed = true;
		return isValid();
	}
	private int cachedSize;
	public final synchronized int sizeInBytes() {
		if (cachedSize >= 0) {
			return cachedSize;
		}
		int fullSize = 0;
		fullSize += 4; // value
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
	 * Rebuilds the 4-byte buffer only when dirty is false and not already computing; dirty is set
	 * after copyTo(this), which writes value while dirty is still false.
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
	 * Copies the current buffer when dirty is true; otherwise writes value.
	 */
	public final synchronized void copyTo(com.lorranix.q.packet.TvPacket destination) {
		if (dirty) {
			super.copyTo(destination);
			return;
		}
		destination.writeIntLe(getValue());
	}
}
