/*
 * An empty TvPacket subtype that adds no fields of its own.
 */
package com.lorranix.tta.asad;

public class AsadEmptyPacket extends com.lorranix.q.packet.TvPacket {
	public AsadEmptyPacket() {
	}
}
