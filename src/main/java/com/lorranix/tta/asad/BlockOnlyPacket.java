/*
 * Wraps a single StringValue as a packet: parse reads it from a TvPacket, and asPacket writes it
 * back into this object's own buffer. Setters and parse clear dirty and cachedSize. The next
 * getData or duplicate then resizes the buffer to the StringValue's size and encodes it. It then
 * sets dirty, so later copyTo calls copy those bytes instead of encoding again.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class BlockOnlyPacket extends TvPacket implements Parsable, Transferable2 {
   private StringValue block = new StringValue();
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
   public BlockOnlyPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      // Resetting state first means a failed read leaves isValid false and forces the next getData
      // to re-encode from the fields.
      setParsed(false); dirty = false; cachedSize = -1;
      block = new StringValue(src);
      if (!block.isValid()) return false;
      parsed = true;
      return isValid();
   }

   public BlockOnlyPacket() { super(); }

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
      // The size is just the StringValue's own size; there is no length or tag added around it.
      size += getBlock().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      getBlock().copyTo(dst);
   }
}
