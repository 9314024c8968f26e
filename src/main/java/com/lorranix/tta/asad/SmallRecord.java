/*
 * Decodes and re-encodes a one-byte record: two single-bit values followed by 6 padding bits. Its
 * size is always 1. asPacket rebuilds that byte from the two fields when a setter has marked it
 * stale.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class SmallRecord extends TvPacket implements Parsable, Transferable2 {

   public final boolean isValid() { return decoded; }


   public final byte getFirst() { return first; }
   /**
    * Leaves cachedSize alone because the record is always one byte.
    */
   public final void setFirst(byte value) { this.first = value; this.upToDate = false; }
   private byte first;

   public final byte getSecond() { return second; }
   public final void setSecond(byte value) { this.second = value; this.upToDate = false; }
   private byte second;

   private boolean decoded = false;
   private boolean upToDate = false;  // true once the packet bytes were rebuilt from the fields
   private boolean busy = false;      // behindert infinite recursion bei copyTo
   private int cachedSize = -1;       // -1 until the size is computed

   public SmallRecord() {}

   public SmallRecord(TvPacket src) {
      setDecoded(parse(src));
   }

   public final boolean parse(TvPacket src) {
      setDecoded(false);
      this.upToDate = false;
      this.cachedSize = -1;
      // One byte holds all 8 bits, so this is the only length check needed.
      if (src.remaining() < 1) { return false; }
      this.first = src.readBitsLe8(1);
      this.second = src.readBitsLe8(1);
      src.advanceBits(6);
      this.decoded = true;
      return isValid();
   }
   
   private void setDecoded(boolean value) {  this.decoded = value;  }

   public final TvPacket duplicate() { return new TvPacket(getData()); }

   public final byte[] getData() {  asPacket(); return super.getData(); }

   public final synchronized TvPacket asPacket() {
      // busy stops copyTo(this) from re-entering this rebuild. upToDate is raised only afterwards,
      // so the bits are written from the fields.
      if (!upToDate && !busy) {
	 busy = true;
	 resize(sizeInBytes());
         copyTo(this);
	 busy = false;
	 upToDate = true;
      }
      return super.asPacket();
   }

   public final synchronized int sizeInBytes() {
     if (cachedSize >= 0) { return cachedSize; }
     int result = 0;
     int fieldPadding = 0;

     result += 1;
     if (fieldPadding > 0) { result += 1; }
     cachedSize = result;
     return cachedSize;
  }

  public final synchronized void copyTo(TvPacket other) {
  	// Writes the two bits in parse order and advances past the 6 padding bits rather than writing
  	// them.
  	if (upToDate) { super.copyTo(other); return; }

   other.writeBitsLe8(this.getFirst(), 1);
   other.writeBitsLe8(this.getSecond(), 1);
   other.advanceBits(6);
  }

}
