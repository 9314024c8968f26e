/*
 * Reads and writes one value held in the first bit of a single byte. parse takes 1 bit from the
 * source and skips the other 7, and copyTo writes 1 bit and skips 7, so each encoded form fills
 * exactly one byte. asPacket encodes into this object's own buffer once after parse or setValue,
 * and later copies reuse those bytes.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class BytePacket extends TvPacket implements Parsable, Transferable2 {
   private byte value;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final byte getValue() {
      return value;
   }
   public final void setValue(byte value) {
      this.value = value;
      dirty = false;
   }
   public BytePacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      // One whole byte must remain even though only 1 bit is read, since the 7 padding bits are
      // skipped too.
      if (src.remaining() < 1) return false;
      value = src.readBitsLe8(1);
      src.advanceBits(7);
      parsed = true;
      return isValid();
   }

   public BytePacket() { super(); }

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
      int trailingBits = 0;
      // the 1-bit value and its 7 padding bits fill one byte
      size++;
      if (trailingBits > 0) { size++; }
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      // The advanceBits(7) keeps the destination on a byte boundary, matching the 1-byte size and
      // the 7 bits parse skips.
      dst.writeBitsLe8(getValue(), 1); dst.advanceBits(7);
   }
}
