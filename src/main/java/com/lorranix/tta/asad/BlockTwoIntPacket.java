/*
 * Reads and writes a StringValue followed by two 32-bit little-endian ints, first then second.
 * parse consumes them from a source TvPacket in that order. asPacket encodes the current fields
 * into this object's own buffer, sized by sizeInBytes. Later copyTo calls reuse those stored bytes
 * until a setter or parse clears dirty.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class BlockTwoIntPacket extends TvPacket implements Parsable, Transferable2 {
   private StringValue block = new StringValue();
   private int firstValue;
   private int secondValue;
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
      dirty = false; cachedSize = -1;
   }
   public final int getFirstValue() {
      return firstValue;
   }
   public final void setFirstValue(int firstValue) {
      this.firstValue = firstValue;
      // The int setters leave cachedSize alone because each int always takes 4 bytes.
      dirty = false;
   }
   public final int getSecondValue() {
      return secondValue;
   }
   public final void setSecondValue(int secondValue) {
      this.secondValue = secondValue;
      dirty = false;
   }
   public BlockTwoIntPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      block = new StringValue(src);
      if (!block.isValid()) return false;
      // Both ints are checked together, so a source with 4 to 7 bytes after the block fails
      // without reading either int.
      if (src.remaining() < 8) return false;
      firstValue = src.readIntLe();
      secondValue = src.readIntLe();
      parsed = true;
      return isValid();
   }

   public BlockTwoIntPacket() { super(); }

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
      // Two ints at 4 bytes each; a 3-byte block gives 3 + 8 = 11.
      size += 8;
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      getBlock().copyTo(dst);
      // Write order must match the read order in parse, or a round trip swaps the two values.
      dst.writeIntLe(getFirstValue());
      dst.writeIntLe(getSecondValue());
   }
}
