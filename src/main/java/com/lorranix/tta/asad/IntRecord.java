/*
 * Carries one int, read and written as 4 little-endian bytes. parse fills the value from a source
 * TvPacket. setValue replaces it and clears dirty, so the next getData or duplicate re-encodes it
 * through asPacket before the bytes are returned.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class IntRecord extends TvPacket implements Parsable, Transferable2 {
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
   public IntRecord(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      // For a source with 3 bytes left this returns false and reads nothing.
      if (src.remaining() < 4) return false;
      value = src.readIntLe();
      parsed = true;
      return isValid();
   }

   public IntRecord() { super(); }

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
      // computing is true only while copyTo(this) runs, so any asPacket call reached from inside
      // that write skips the encode and returns the packet as it stands.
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
