/*
 * Decodes and re-encodes a record of 4 fixed bytes (a little-endian short id, a flags byte and one
 * skipped byte), followed by four length-prefixed strings in a fixed order: name, title, path,
 * hint. parse stops at the first string that fails, sizeInBytes adds each string's own size, and
 * copyTo writes them in the same order. asPacket rebuilds this packet's bytes from the fields on
 * demand. The computed size is cached until a string setter clears it.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class SessionRecord extends TvPacket implements Parsable, Transferable2 {

   public final boolean isValid() { return decoded; }


   public final short getId() { return id; }
   /**
    * id and flags have a fixed width, so their setters leave cachedSize alone.
    */
   public final void setId(short value) { this.id = value; this.upToDate = false; }
   private short id;

   public final byte getFlags() { return flags; }
   public final void setFlags(byte value) { this.flags = value; this.upToDate = false; }
   private byte flags;

   public final NameValue getName() { return name; }
   public final void setName(NameValue value) { this.name = value; this.upToDate = false; this.cachedSize = -1; }
   private NameValue name = new NameValue();

   public final StringValue getTitle() { return title; }
   public final void setTitle(StringValue value) { this.title = value; this.upToDate = false; this.cachedSize = -1; }
   private StringValue title = new StringValue();

   public final StringValue getPath() { return path; }
   public final void setPath(StringValue value) { this.path = value; this.upToDate = false; this.cachedSize = -1; }
   private StringValue path = new StringValue();

   public final StringValue getHint() { return hint; }
   public final void setHint(StringValue value) { this.hint = value; this.upToDate = false; this.cachedSize = -1; }
   private StringValue hint = new StringValue();

   private boolean decoded = false;
   private boolean upToDate = false;  // true once the packet bytes were rebuilt from the fields
   private boolean busy = false;      // behindert infinite recursion bei copyTo
   private int cachedSize = -1;       // -1 until the size is computed

   public SessionRecord() {}

   public SessionRecord(TvPacket src) {
      setDecoded(parse(src));
   }

   public final boolean parse(TvPacket src) {
      setDecoded(false);
      this.upToDate = false;
      this.cachedSize = -1;
      // Checks only the fixed part; each string constructor checks its own prefix and length.
      if (src.remaining() < 4) { return false; }
      this.id = src.readShortLe();
      this.flags = src.readByte();
      src.advance(1);
      this.name = new NameValue(src);
      if (!this.name.isValid()) { return false; }
      this.title = new StringValue(src);
      if (!this.title.isValid()) { return false; }
      this.path = new StringValue(src);
      if (!this.path.isValid()) { return false; }
      this.hint = new StringValue(src);
      if (!this.hint.isValid()) { return false; }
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

     // All four strings are always present. With each one empty, meaning a 4-byte prefix only, the
     // total is 4 + 4*4 = 20.
     result += 4;
    	result += this.getName().sizeInBytes(); 
    	result += this.getTitle().sizeInBytes(); 
    	result += this.getPath().sizeInBytes(); 
    	result += this.getHint().sizeInBytes(); 
     cachedSize = result;
     return cachedSize;
  }

  public final synchronized void copyTo(TvPacket other) {
  	// After a rebuild the stored bytes are copied unchanged. Otherwise the fields are written in
  	// parse order, advancing past the spare byte instead of writing it.
  	if (upToDate) { super.copyTo(other); return; }

   other.writeShortLe(this.getId()); 
   other.writeByte(this.getFlags()); 
    other.advance(1);
   this.getName().copyTo(other); 
   this.getTitle().copyTo(other); 
   this.getPath().copyTo(other); 
   this.getHint().copyTo(other); 
  }

}
