package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Reads a 32-bit little-endian int from a TvPacket and writes it back out through its own buffer.
 * sizeInBytes is fixed at 4 and cached. asPacket resizes the buffer to that size and encodes the
 * value with copyTo, then sets dirty. After that, copyTo and getData copy the stored bytes until
 * setValue or parse clears dirty.
 */
public class IntValuePacket extends TvPacket implements Parsable, Transferable2 {
   private int value;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getValue() {
      return value;
   }
   public final void setValue(int value) {
      this.value = value;
      dirty = false;
   }
   public IntValuePacket(final TvPacket src) {
      // parse already sets parsed, so passing its result to setParsed stores the same value again.
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      if (src.remaining() < 4) return false;
      value = src.readIntLe();
      parsed = true;
      return isValid();
   }

   public IntValuePacket() { super(); }

      @Override
   public final TvPacket duplicate() {
      return new TvPacket(getData());
   }
   @Override
   public final byte[] getData() {
      // Calling asPacket first makes the returned array reflect the current value rather than
      // bytes from before setValue.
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
      size += 4;
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      dst.writeIntLe(getValue());
   }
}
