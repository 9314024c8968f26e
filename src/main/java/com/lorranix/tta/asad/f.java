package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Wire layout: a 32-bit little-endian count, then a StringValue; the size is 4 plus the
 * StringValue's size.
 */
public class f extends TvPacket implements Parsable, Transferable2 {
   private int count;
   private StringValue block;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getCount() {
      return count;
   }
   public final void setCount(int count) {
      this.count = count;
      dirty = false;
   }
   public final StringValue getBlock() {
      return block;
   }
   public final void setBlock(StringValue block) {
      this.block = block;
      // Only block changes reset cachedSize, since count has a fixed width.
      dirty = false; cachedSize = -1;
   }
   public f(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      // If the StringValue fails, count already holds the new value but isValid stays false.
      setParsed(false); dirty = false; cachedSize = -1;
      if (src.remaining() < 4) return false;
      count = src.readIntLe();
      block = new StringValue(src);
      if (!block.isValid()) return false;
      parsed = true;
      return isValid();
   }

   /**
    * block stays null until it is set or parsed, so sizeInBytes and copyTo throw
    * NullPointerException before then.
    */
   public f() { super(); }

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
      // dirty is set after copyTo, so that call writes the fields rather than copying the buffer
      // onto itself.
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
      size += getBlock().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      dst.writeIntLe(getCount());
      getBlock().copyTo(dst);
   }
}
