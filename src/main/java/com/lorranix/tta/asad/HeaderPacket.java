package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Wire layout, all little-endian: int type, long time, int code, int status, long start, end and
 * limit, then a StringValue.
 */
public class HeaderPacket extends TvPacket implements Parsable, Transferable2 {
   private int type;
   private long time;
   private int code;
   private int status;
   private long start;
   private long end;
   private long limit;
   private StringValue block = new StringValue();
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getType() {
      return type;
   }
   public final void setType(int type) {
      this.type = type;
      dirty = false;
   }
   public final long getTime() {
      return time;
   }
   public final void setTime(long time) {
      this.time = time;
      dirty = false;
   }
   public final int getCode() {
      return code;
   }
   public final void setCode(int code) {
      this.code = code;
      dirty = false;
   }
   public final int getStatus() {
      return status;
   }
   public final void setStatus(int status) {
      this.status = status;
      dirty = false;
   }
   public final long getStart() {
      return start;
   }
   public final void setStart(long start) {
      this.start = start;
      dirty = false;
   }
   public final long getEnd() {
      return end;
   }
   public final void setEnd(long end) {
      this.end = end;
      dirty = false;
   }
   public final long getLimit() {
      return limit;
   }
   public final void setLimit(long limit) {
      this.limit = limit;
      dirty = false;
   }
   public final StringValue getBlock() {
      return block;
   }
   public final void setBlock(StringValue block) {
      this.block = block;
      // Only setBlock drops cachedSize, because the numeric fields have fixed widths.
      dirty = false; cachedSize = -1;
   }
   public HeaderPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      // 44 is the fixed part: 4 + 8 + 4 + 4 + 8 + 8 + 8. The StringValue after it checks its own
      // length.
      if (src.remaining() < 44) return false;
      type = src.readIntLe();
      time = src.readLongLe();
      code = src.readIntLe();
      status = src.readIntLe();
      start = src.readLongLe();
      end = src.readLongLe();
      limit = src.readLongLe();
      // On a StringValue failure the numeric fields already hold the new values, but isValid stays
      // false.
      block = new StringValue(src);
      if (!block.isValid()) return false;
      parsed = true;
      return isValid();
   }

   public HeaderPacket() { super(); }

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
      // Re-encodes only while dirty is false. dirty is set after copyTo, so that call writes the
      // fields instead of copying the buffer onto itself.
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
      // These are the same 44 bytes checked in parse, plus the block; change both together when a
      // field is added.
      int size = 0;
      size += 4;
      size += 8;
      size += 4;
      size += 4;
      size += 8;
      size += 8;
      size += 8;
      size += getBlock().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      // Write order must match the read order in parse.
      dst.writeIntLe(getType());
      dst.writeLongLe(getTime());
      dst.writeIntLe(getCode());
      dst.writeIntLe(getStatus());
      dst.writeLongLe(getStart());
      dst.writeLongLe(getEnd());
      dst.writeLongLe(getLimit());
      getBlock().copyTo(dst);
   }
}
