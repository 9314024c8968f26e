/*
 * Decodes and encodes a fixed block of numeric fields followed by a StringValue name. parse checks
 * that the 44-byte numeric part is present, reads it field by field, then reads the name. copyTo
 * writes the fields back in the same order and widths, and sizeInBytes adds the same widths to the
 * name's size so asPacket can size the buffer first. After encoding, dirty is true and copies
 * reuse the stored bytes until a setter or parse clears it.
 */
package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Wire layout, all little-endian: int index, long fileSize, int directoryFlag, int attributes,
 * long modifiedTime, accessTime and creationTime, then a StringValue.
 */
public class HeaderPacket extends TvPacket implements Parsable, Transferable2 {
   private int index;
   private long fileSize;
   private int directoryFlag;
   private int attributes;
   private long modifiedTime;
   private long accessTime;
   private long creationTime;
   /**
    * name starts as an empty StringValue rather than null, so sizeInBytes and copyTo have a name
    * object to call even before one is set or parsed.
    */
   private StringValue name = new StringValue();
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getIndex() {
      return index;
   }
   public final void setIndex(int index) {
      this.index = index;
      dirty = false;
   }
   public final long getFileSize() {
      return fileSize;
   }
   public final void setFileSize(long fileSize) {
      this.fileSize = fileSize;
      dirty = false;
   }
   public final int getDirectoryFlag() {
      return directoryFlag;
   }
   public final void setDirectoryFlag(int directoryFlag) {
      this.directoryFlag = directoryFlag;
      dirty = false;
   }
   public final int getAttributes() {
      return attributes;
   }
   public final void setAttributes(int attributes) {
      this.attributes = attributes;
      dirty = false;
   }
   public final long getModifiedTime() {
      return modifiedTime;
   }
   public final void setModifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
      dirty = false;
   }
   public final long getAccessTime() {
      return accessTime;
   }
   public final void setAccessTime(long accessTime) {
      this.accessTime = accessTime;
      dirty = false;
   }
   public final long getCreationTime() {
      return creationTime;
   }
   public final void setCreationTime(long creationTime) {
      this.creationTime = creationTime;
      dirty = false;
   }
   public final StringValue getName() {
      return name;
   }
   public final void setName(StringValue name) {
      this.name = name;
      // Only setName drops cachedSize, because the numeric fields have fixed widths.
      dirty = false; cachedSize = -1;
   }
   public HeaderPacket(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      setParsed(false); dirty = false; cachedSize = -1;
      // The check is 4 + 8 + 4 + 4 + 8 + 8 + 8 = 44, covering every numeric field but not the
      // name, whose size is only known once StringValue reads it.
      if (src.remaining() < 44) return false;
      index = src.readIntLe();
      fileSize = src.readLongLe();
      directoryFlag = src.readIntLe();
      attributes = src.readIntLe();
      modifiedTime = src.readLongLe();
      accessTime = src.readLongLe();
      creationTime = src.readLongLe();
      name = new StringValue(src);
      // When the name fails, all seven numeric fields already hold the new values while isValid
      // stays false.
      if (!name.isValid()) return false;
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
      // Asking for the data twice without a change in between encodes only once, because dirty is
      // then true.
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
      // These are the same 44 bytes checked in parse, plus the name; change both together when a
      // field is added.
      int size = 0;
      size += 4;
      size += 8;
      size += 4;
      size += 4;
      size += 8;
      size += 8;
      size += 8;
      // With a 10-byte name the encoded header is 44 + 10 = 54 bytes.
      size += getName().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      dst.writeIntLe(getIndex());
      // Each write width must match the read in parse: fileSize and the three times are 8-byte
      // longs, while index, directoryFlag and attributes are 4-byte ints.
      dst.writeLongLe(getFileSize());
      dst.writeIntLe(getDirectoryFlag());
      dst.writeIntLe(getAttributes());
      dst.writeLongLe(getModifiedTime());
      dst.writeLongLe(getAccessTime());
      dst.writeLongLe(getCreationTime());
      getName().copyTo(dst);
   }
}
