/*
 * Decodes and re-encodes a tagged entry. It has a 6-byte header (a kind, two skipped bytes and a
 * size), then a payload whose type the kind selects: 0 a RecordHeader, 1 a SmallRecord, and any
 * other value a raw TvPacket of size bytes. The parsed or set fields are the source of truth.
 * asPacket rebuilds this packet's own bytes from them on demand, sizing the buffer first and then
 * serializing through copyTo. Every setter marks the bytes stale, and those that can change the
 * encoded length also clear the cached size.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class ConfigEntry extends TvPacket implements Parsable, Transferable2 {

   public final boolean isValid() { return decoded; }


   public final short getKind() { return kind; }
   public final void setKind(short value) { this.kind = value; this.upToDate = false; this.cachedSize = -1; }
   private short kind;

   public final short getSize() { return size; }
   /**
    * Leaves cachedSize alone because sizeInBytes measures the payload itself, not this field.
    */
   public final void setSize(short value) { this.size = value; this.upToDate = false; }
   private short size;

   public final RecordHeader getHeaderPayload() { return headerPayload; }
   public final void setHeaderPayload(RecordHeader value) { this.headerPayload = value; this.upToDate = false; this.cachedSize = -1; }
   private RecordHeader headerPayload = new RecordHeader();

   public final SmallRecord getSmallPayload() { return smallPayload; }
   public final void setSmallPayload(SmallRecord value) { this.smallPayload = value; this.upToDate = false; this.cachedSize = -1; }
   private SmallRecord smallPayload = new SmallRecord();

   public final TvPacket getRawPayload() { return rawPayload; }
   public final void setRawPayload(TvPacket value) { this.rawPayload = value; this.upToDate = false; this.cachedSize = -1; }
   private TvPacket rawPayload = new TvPacket();

   private boolean decoded = false;
   private boolean upToDate = false;  // true once the packet bytes were rebuilt from the fields
   private boolean busy = false;      // behindert infinite recursion bei copyTo
   private int cachedSize = -1;       // -1 until the size is computed

   public ConfigEntry() {}

   public ConfigEntry(TvPacket src) {
      setDecoded(parse(src));
   }

   public final boolean parse(TvPacket src) {
      setDecoded(false);
      this.upToDate = false;
      this.cachedSize = -1;
      // The whole 6-byte header must be present before any field is read.
      if (src.remaining() < 6) { return false; }
      this.kind = src.readShortLe();
      src.advance(2);
      this.size = src.readShortLe();
      if (this.getKind() == 0) {
	 this.headerPayload = new RecordHeader(src);
	 if (!this.headerPayload.isValid()) { return false; }
      } else if (this.getKind() == 1) {
	 this.smallPayload = new SmallRecord(src);
	 if (!this.smallPayload.isValid()) { return false; }
      } else {
	 // Only the raw branch uses the size field to bound its payload.
	 this.rawPayload = new TvPacket(src, this.getSize());
	 if (!this.rawPayload.isValid()) { return false; }
      }
      this.decoded = true;
      return isValid();
   }
   
   private void setDecoded(boolean value) {  this.decoded = value;  }

   public final TvPacket duplicate() { return new TvPacket(getData()); }

   public final byte[] getData() {  asPacket(); return super.getData(); }

   public final synchronized TvPacket asPacket() {
      // busy stops the copyTo(this) below from re-entering this rebuild. upToDate is raised only
      // after the write, so copyTo serializes the fields instead of copying the stale buffer.
      if (!upToDate && !busy) {
	 busy = true;
	 resize(sizeInBytes());
         copyTo(this);
	 busy = false;
	 upToDate = true;
      }
      return super.asPacket();
   }

   /**
    * Example: kind 1 gives 6 plus 1 for the SmallRecord, so 7.
    */
   public final synchronized int sizeInBytes() {
     if (cachedSize >= 0) { return cachedSize; }
     int result = 0;

     result += 6;
     if (this.getKind() == 0) {
    	result += this.getHeaderPayload().sizeInBytes(); 
     } else if (this.getKind() == 1) {
    	result += this.getSmallPayload().sizeInBytes(); 
     } else {
    	result += this.getRawPayload().sizeInBytes(); 
     }
     cachedSize = result;
     return cachedSize;
  }

  public final synchronized void copyTo(TvPacket other) {
  	// After a rebuild the stored bytes are copied unchanged; otherwise the fields are written in
  	// the order parse reads them.
  	if (upToDate) { super.copyTo(other); return; }

   other.writeShortLe(this.getKind()); 
    other.advance(2);
   other.writeShortLe(this.getSize()); 
   if (this.getKind() == 0) {
    this.getHeaderPayload().copyTo(other); 
   } else if (this.getKind() == 1) {
    this.getSmallPayload().copyTo(other); 
   } else {
    this.getRawPayload().copyTo(other); 
   }
  }

}
