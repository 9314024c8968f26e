/*
 * Decodes a StringValue followed by a 32-bit little-endian int from a TvPacket, and encodes the
 * same layout back into its own inherited buffer. parse fills the fields and setters change them,
 * and both clear dirty. getData and duplicate call asPacket, which sizes the buffer with
 * sizeInBytes and writes the fields into it with copyTo. Once encoded, dirty is true and copyTo
 * just copies the stored bytes.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class BlockIntPacket extends TvPacket implements Parsable, Transferable2 {
   private StringValue block = new StringValue();
   private int value;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final StringValue getBlock() {
      return block;
   }
   public final void setBlock(StringValue block) {
      this.block = block;
      // Replacing the block can change the encoded length, so cachedSize is dropped as well as
      // dirty.
      dirty = false; cachedSize = -1;
   }
   public final int getValue() {
      return value;
   }
   public final void setValue(int value) {
      this.value = value;
      dirty = false;
   }
   public BlockIntPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      block = new StringValue(src);
      if (!block.isValid()) return false;
      // The block is kept even when fewer than 4 bytes follow it; only isValid reports the
      // failure.
      if (src.remaining() < 4) return false;
      value = src.readIntLe();
      parsed = true;
      return isValid();
   }

   public BlockIntPacket() { super(); }

      @Override
   public final TvPacket duplicate() {
      return new TvPacket(getData());
   }
   @Override
   public final byte[] getData() {
      asPacket();
      return super.getData();
   }
   private boolean computing = false;
   @Override
   public final synchronized TvPacket asPacket() {
      if (!dirty && !computing) {
             computing = true;
             resize(sizeInBytes());
             copyTo(this);
             computing = false;
             dirty = true;
          }
      return super.asPacket();
   }
   private int cachedSize = -1;
   @Override
   public final synchronized int sizeInBytes() {
      if (cachedSize >= 0) return cachedSize;
      int size = 0;
      size += getBlock().sizeInBytes();
      // For a block of 6 bytes the packet is 6 + 4 = 10 bytes.
      size += 4;
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      getBlock().copyTo(dst);
      dst.writeIntLe(getValue());
   }
}
