package com.lorranix.tta.asad;

import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

/**
 * Wire layout: a 32-bit little-endian drive type, then a StringValue; the size is 4 plus the
 * StringValue's size.
 */
public class DriveEntry extends TvPacket implements Parsable, Transferable2 {
   private int driveType;
   private StringValue driveName;
   private boolean parsed = false;
   private boolean dirty = false;

   private void setParsed(final boolean parsed) {
      this.parsed = parsed;
   }

   public final boolean isValid() {
      return parsed;
   }
   public final int getDriveType() {
      return driveType;
   }
   public final void setDriveType(int driveType) {
      this.driveType = driveType;
      dirty = false;
   }
   public final StringValue getDriveName() {
      return driveName;
   }
   public final void setDriveName(StringValue driveName) {
      this.driveName = driveName;
      // Only driveName changes reset cachedSize, since driveType has a fixed width.
      dirty = false; cachedSize = -1;
   }
   public DriveEntry(final TvPacket src) {
      setParsed(parse(src));
   }

   @Override
   public final boolean parse(final TvPacket src) {
      // If the StringValue fails, driveType already holds the new value but isValid stays false.
      setParsed(false); dirty = false; cachedSize = -1;
      if (src.remaining() < 4) return false;
      driveType = src.readIntLe();
      driveName = new StringValue(src);
      if (!driveName.isValid()) return false;
      parsed = true;
      return isValid();
   }

   /**
    * driveName stays null until it is set or parsed, so sizeInBytes and copyTo throw
    * NullPointerException before then.
    */
   public DriveEntry() { super(); }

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
      size += getDriveName().sizeInBytes();
      cachedSize = size;
      return cachedSize;
   }
   @Override
   public final synchronized void copyTo(final TvPacket dst) {
      if (dirty) { super.copyTo(dst); return; }
      dst.writeIntLe(getDriveType());
      getDriveName().copyTo(dst);
   }
}
