/*
 * Decodes and encodes a record of three StringValues, a count, and a list of DriveEntry records
 * whose length comes from that count. parse reads the parts in order and stops at the first that
 * fails. asPacket lays them out again in the same order through copyTo, into a buffer sized by
 * summing the parts in sizeInBytes. Setters and parse clear dirty, so the next getData re-encodes;
 * until then copyTo copies the stored bytes.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.TvPacket;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvStructList;

/**
 * Wire layout: three StringValues, a 32-bit little-endian count, then count records of type DriveEntry.
 */
public class CompositePacket extends TvPacket implements Parsable, Transferable2 {
   /**
    * first, second and third start null, so a packet built with the no-argument constructor needs
    * all three set before sizeInBytes, copyTo or getData can run.
    */
   private StringValue first;
   private StringValue second;
   private StringValue third;
   private int count;
   // element type is given by its class name
   private TvStructList payload = new TvStructList(DriveEntry.class);
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final StringValue getFirst() {
      return first;
   }
   public final void setFirst(StringValue first) {
      this.first = first;
      dirty = false; cachedSize = -1;
   }
   public final StringValue getSecond() {
      return second;
   }
   public final void setSecond(StringValue second) {
      this.second = second;
      dirty = false; cachedSize = -1;
   }
   public final StringValue getThird() {
      return third;
   }
   public final void setThird(StringValue third) {
      this.third = third;
      dirty = false; cachedSize = -1;
   }
   public final int getCount() {
      return count;
   }
   public final void setCount(int count) {
      this.count = count;
      // setCount changes only the written int and leaves the payload list untouched, so the caller
      // must keep count and the list length matching for the bytes to parse back to the same
      // records.
      dirty = false;
   }
   public final TvStructList getPayload() {
      return payload;
   }
   public final void setPayload(TvStructList payload) {
      this.payload = payload;
      dirty = false; cachedSize = -1;
   }
   public CompositePacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      first = new StringValue(src);
      if (!first.isValid()) return false;
      second = new StringValue(src);
      if (!second.isValid()) return false;
      third = new StringValue(src);
      if (!third.isValid()) return false;
      // A source that ends right after the third StringValue fails here before any record is read.
      if (src.remaining() < 4) return false;
      count = src.readIntLe();
      // The count just read decides how many DriveEntry records are taken from src.
      payload = new TvStructList(new DriveEntry(), src, getCount());
      if (!payload.isValid()) return false;
      parsed = true;
      return isValid();
   }

   public CompositePacket() { super(); }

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
      size += getFirst().sizeInBytes();
      size += getSecond().sizeInBytes();
      size += getThird().sizeInBytes();
      // Four bytes for the count; for example strings of 5, 3 and 2 bytes with a 20-byte payload
      // give 5 + 3 + 2 + 4 + 20 = 34.
      size += 4;
      size += getPayload().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      getFirst().copyTo(dst);
      getSecond().copyTo(dst);
      getThird().copyTo(dst);
      dst.writeIntLe(getCount());
      getPayload().copyTo(dst);
   }
}
