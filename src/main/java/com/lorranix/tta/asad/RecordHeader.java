/*
 * Decodes and re-encodes a header of 4 fixed bytes, then up to two NameValue strings. The fixed
 * part is a little-endian short id, a version byte, and one byte holding five single-bit flags
 * plus 3 padding bits. The minor bit switches the name on and the reserved bit the description.
 * parse, sizeInBytes and copyTo all test those same two bits, which keeps them in step. asPacket
 * rebuilds the packet bytes from the fields on demand, and the computed size is cached until a
 * size-relevant setter clears it.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class RecordHeader extends TvPacket implements Parsable, Transferable2 {

   public final boolean isValid() { return decoded; }


   public final short getId() { return id; }
   public final void setId(short value) { this.id = value; this.upToDate = false; }
   private short id;

   public final byte getVersion() { return version; }
   public final void setVersion(byte value) { this.version = value; this.upToDate = false; }
   private byte version;

   public final byte getMajor() { return major; }
   public final void setMajor(byte value) { this.major = value; this.upToDate = false; }
   private byte major;

   public final byte getMinor() { return minor; }
   /**
    * Clears cachedSize because this bit decides whether the name is counted and written.
    */
   public final void setMinor(byte value) { this.minor = value; this.upToDate = false; this.cachedSize = -1; }
   private byte minor;

   public final byte getBuild() { return build; }
   public final void setBuild(byte value) { this.build = value; this.upToDate = false; }
   private byte build;

   public final byte getStatus() { return status; }
   public final void setStatus(byte value) { this.status = value; this.upToDate = false; }
   private byte status;

   public final byte getReserved() { return reserved; }
   /**
    * Clears cachedSize because this bit decides whether the description is counted and written.
    */
   public final void setReserved(byte value) { this.reserved = value; this.upToDate = false; this.cachedSize = -1; }
   private byte reserved;

   public final NameValue getName() { return name; }
   public final void setName(NameValue value) { this.name = value; this.upToDate = false; this.cachedSize = -1; }
   private NameValue name = new NameValue();

   public final NameValue getDescription() { return description; }
   public final void setDescription(NameValue value) { this.description = value; this.upToDate = false; this.cachedSize = -1; }
   private NameValue description = new NameValue();

   private boolean decoded = false;
   private boolean upToDate = false;  // true once the packet bytes were rebuilt from the fields
   private boolean busy = false;      // behindert infinite recursion bei copyTo
   private int cachedSize = -1;       // -1 until the size is computed

   public RecordHeader() {}

   public RecordHeader(TvPacket src) {
      setDecoded(parse(src));
   }

   public final boolean parse(TvPacket src) {
      setDecoded(false);
      this.upToDate = false;
      this.cachedSize = -1;
      // Only the 4 fixed bytes are checked here; each present string checks its own prefix and
      // length.
      if (src.remaining() < 4) { return false; }
      this.id = src.readShortLe();
      this.version = src.readByte();
      // The five flags and the 3 skipped bits fill exactly one byte, in the same order that copyTo
      // writes them.
      this.major = src.readBitsLe8(1);
      this.minor = src.readBitsLe8(1);
      this.build = src.readBitsLe8(1);
      this.status = src.readBitsLe8(1);
      this.reserved = src.readBitsLe8(1);
      src.advanceBits(3);
      // the name and description are only present when their bit is set
      if (this.getMinor() != 0) {
	 this.name = new NameValue(src);
	 if (!this.name.isValid()) { return false; }
      }
      if (this.getReserved() != 0) {
	 this.description = new NameValue(src);
	 if (!this.description.isValid()) { return false; }
      }
      this.decoded = true;
      return isValid();
   }
   
   private void setDecoded(boolean value) {  this.decoded = value;  }

   public final TvPacket duplicate() { return new TvPacket(getData()); }

   public final byte[] getData() {  asPacket(); return super.getData(); }

   public final synchronized TvPacket asPacket() {
      // busy stops copyTo(this) from re-entering this rebuild. upToDate is raised only afterwards,
      // so copyTo writes from the fields.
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

     result += 4;
     // Example: with minor set, reserved clear and a 5-byte ASCII name, the size is 4 + (4 + 5) =
     // 13.
     if (this.getMinor() != 0) {
    	result += this.getName().sizeInBytes(); 
     }
     if (this.getReserved() != 0) {
    	result += this.getDescription().sizeInBytes(); 
     }
     if (fieldPadding > 0) { result += 1; }
     cachedSize = result;
     return cachedSize;
  }

  public final synchronized void copyTo(TvPacket other) {
  	// After a rebuild the stored bytes are copied unchanged; otherwise the fields go out in parse
  	// order, with the same two bits gating the strings.
  	if (upToDate) { super.copyTo(other); return; }

   other.writeShortLe(this.getId()); 
   other.writeByte(this.getVersion()); 
   other.writeBitsLe8(this.getMajor(), 1);
   other.writeBitsLe8(this.getMinor(), 1);
   other.writeBitsLe8(this.getBuild(), 1);
   other.writeBitsLe8(this.getStatus(), 1);
   other.writeBitsLe8(this.getReserved(), 1);
   other.advanceBits(3);
   if (this.getMinor() != 0) {
    this.getName().copyTo(other); 
   }
   if (this.getReserved() != 0) {
    this.getDescription().copyTo(other); 
   }
  }

}
