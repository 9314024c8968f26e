/*
 * Reads and writes two 32-bit little-endian ints, first then second, for 8 bytes in all. parse
 * requires all 8 bytes before reading either value. asPacket encodes both into this object's
 * buffer, and later copyTo calls copy those stored bytes until a setter or parse clears dirty.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class TwoIntPacket extends TvPacket implements Parsable, Transferable2 {
   private int first;
   private int second;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getFirst() {
      return first;
   }
   public final void setFirst(int first) {
      this.first = first;
      // Only dirty is cleared here; the next getData rewrites both ints.
      dirty = false;
   }
   public final int getSecond() {
      return second;
   }
   public final void setSecond(int second) {
      this.second = second;
      dirty = false;
   }
   public TwoIntPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      // With 6 bytes left the parse fails and neither int changes.
      if (src.remaining() < 8) return false;
      first = src.readIntLe();
      second = src.readIntLe();
      parsed = true;
      return isValid();
   }

   public TwoIntPacket() { super(); }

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
      // Two 4-byte ints; neither setter changes the size, so the cached 8 stays valid.
      size += 8;
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      // The write order matches parse, so encoding then parsing returns the same first and second.
      dst.writeIntLe(getFirst());
      dst.writeIntLe(getSecond());
   }
}
