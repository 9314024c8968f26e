/*
 * Holds a variable-length byte value that travels in packets as a 4-byte little-endian length
 * followed by the bytes. parse reads that layout from a TvPacket and copyTo writes it back.
 * sizeInBytes reports the same 4 plus the byte count, so containers can size their buffers before
 * writing. Constructors copy or build the bytes from arrays, strings, numbers and booleans, while
 * the string and number accessors go through StringValue to decode UTF-8. writeFields renders the
 * bytes as hex-dump rows of 16 bytes.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.PacketSerializable;
import com.lorranix.q.packet.Parsable;
import com.lorranix.q.packet.Transferable2;
import com.lorranix.q.packet.TvPacket;

public class BinaryValue implements Parsable, Transferable2,
   PacketSerializable {
   public void writeFields(PacketWriter w)
   {
      int size = (data == null ? 0 : data.length);
      // Row addresses get 8 hex digits once offsets can pass 0xFFFF, and 4 otherwise.
      int addrWidth = (size > 0xFFFF ? 8 : 4);
      int lineLen = 16;
      for (int offset = 0; offset < size; offset += lineLen) {
      	// The last row may be short: 20 bytes give a 16-byte row at offset 0 and a 4-byte row at
      	// offset 16.
      	int thisLine = size-offset;
      	if (thisLine > lineLen)  { thisLine = lineLen; }
      	w.field(8*thisLine, "AsadBinary",
      		StringUtils.hexDumpNumber(offset, addrWidth),
      		StringUtils.hexDumpLine(data, offset, size, 0) );
      }
   }
   public void writeTo(PacketWriter w)
   {
      // Skips the 32 bits of the length prefix so the dump rows line up with the payload bytes.
      w.skip(32);
      writeFields(w);
   }
   public String getTypeName() {  return "AsadBinary";  }
   
   BinaryValue() {}
   BinaryValue(TvPacket packet) {
   	parse(packet);
   }

   /**
    * Copies through getBytes, so a StringValue source contributes its text bytes even when it
    * holds no byte array.
    */
   public BinaryValue(BinaryValue value) {
      this.data = value.getBytes();
   }
   public BinaryValue(byte[] value) {
      if (value == null) {
         this.data = null;
      } else {
      	int size = value.length;
      	this.data = new byte[size];
      	System.arraycopy(value, 0, this.data, 0, size);
      }
   }
   /**
    * Empty input gets a zero-length array because toUtf8Bytes would return null for it.
    */
   public BinaryValue(String value) {
      if (value == null || value.length() == 0) {
         this.data = new byte[0];
      } else {
      	this.data = toUtf8Bytes(value);
      }
   }
   public BinaryValue(StringValue value) {
      this((BinaryValue)value);
   }
   public BinaryValue(NameValue value) {
      this((BinaryValue)value);
   }
   /**
    * Stores the decimal digits as text, so -42 becomes the bytes of "-42", which getInt and
    * getLong can parse back.
    */
   public BinaryValue(long value) {
      this.data = toUtf8Bytes(String.valueOf(value));
   }
   public BinaryValue(boolean value) {
      this.data = new byte[1];
      if (value) {
         this.data[0] = (byte)0x01;
      } else {
         this.data[0] = (byte)0x00;
      }
   }

   /**
    * Two nulls are equal, and null never equals a non-null array; other itself must not be null.
    * Otherwise the lengths are compared, then each byte.
    */
   public boolean isEqualTo(BinaryValue other) {
      if (this.data == null) {
      	if (other.data == null) {
	    	   return true;
      	}
      	return false;
      }
      if (other.data == null) {
	      return false;
      }
      int size = this.data.length;
      if (size != other.data.length) {
	      return false;
      }
      for (int i = 0; i < size; i += 1) {
      	if (this.data[i] != other.data[i]) {
	    	   return false;
      	}
      }
      return true;
   }

   public boolean isValid() { return decoded; }
   
   /**
    * Counts the 4-byte length prefix, so 3 data bytes take 7 bytes on the wire.
    */
   public int sizeInBytes() { return 4 + getLength(); }
   
   public int getLength() {
      if (data == null) {
         return 0;
      }
      return data.length;
   }

   public boolean parse(TvPacket src) {
   	this.decoded = false;
   	src.alignToByte();
   	if (src.remaining() < 4) { return false; }
   	// little-endian length prefix
   	int len = src.peekByte(0) | src.peekByte(1) << 8 | src.peekByte(2) << 16 | src.peekByte(3) << 24;
   	src.advance(4);
   	if (len < 0 || src.remaining() < len) { return false; } // auch ok, wenn len==0
      // A zero length yields an empty array rather than null, so a parsed value never has null
      // data.
      this.data = new byte[len];
      if (len > 0) {
	      System.arraycopy(src.getData(), src.getReadPos(), this.data, 0, len);
	   	src.advance(len);
	   }
   	return (this.decoded=true);
   }

   public void copyTo(TvPacket dst) {
   	byte[] buf = new byte[4];
      int length = (this.data == null) ? 0 : this.data.length;
      // Writes the length low byte first to match parse: 300 becomes 2C 01 00 00.
      buf[0] = (byte)(length & 0xFF);
      buf[1] = (byte)((length & 0xFF00) >> 8);
      buf[2] = (byte)((length & 0xFF0000) >> 16);
      buf[3] = (byte)((length & 0xFF000000) >> 24);

   	// Writes at the destination's current position, which needs room for 4 plus the length bytes,
   	// as sizeInBytes reports.
   	System.arraycopy(buf, 0, dst.getData(), dst.getReadPos(), 4);
    	dst.advance(4);
    	if (length > 0) {
		   System.arraycopy(this.data, 0, dst.getData(), dst.getReadPos(), this.data.length);
    		dst.advance(this.data.length); 
    	}
   
   }

   /**
    * Returns null for both null and empty input.
    */
   public static byte[] toUtf8Bytes(String value) {
      if (value == null) {
      	return null;
      }

      int srclen = value.length();
      if (srclen == 0) {
      	return null;
      }
      // No char needs more than 3 bytes, so 3 per char is enough before the array is trimmed to
      // the used length.
      byte[] buf = new byte[srclen*3];

      int actlen = 0;
      for (int srcidx = 0; srcidx < srclen; srcidx += 1) {
      	char c = value.charAt(srcidx);
      	if (c < 0x80) {
         	buf[actlen++] = (byte)c;
      	} else if (c < 0x800) {
         	// Two-byte form: 'é' (0xE9) gives 0xC0+3 = C3, then 0x80+0x29 = A9.
         	buf[actlen++] = (byte)(0xC0 + (c / 0x40));
         	buf[actlen++] = (byte)(0x80 + (c % 0x40));
      	} else {
         	buf[actlen++] = (byte)(0xE0 + (c / 0x1000));
         	buf[actlen++] = (byte)(0x80 + (c / 0x40) % 0x40);
         	buf[actlen++] = (byte)(0x80 + (c % 0x40));
      	}
      }

      byte[] result = new byte[actlen];
      System.arraycopy(buf, 0, result, 0, actlen);
      return result;
   }

   /**
    * Returns a copy so callers cannot change the stored bytes; null stays null.
    */
   public byte[] getBytes() {
      if (this.data != null) {
      	int size = this.data.length;
      	byte[] value = new byte[size];
      	System.arraycopy(this.data, 0, value, 0, size);
      	return value;
      }
      return null;
   }

   /**
    * Decodes as UTF-8 by wrapping a copy in a StringValue; getInt and getLong parse that text and
    * throw NumberFormatException on non-numeric content.
    */
   public String getString() {
   	return (new StringValue(this)).getString();
   }
   public int getInt() {
   	return (new StringValue(this)).getInt();
   }
   public long getLong() {
   	return (new StringValue(this)).getLong();
   }
   public boolean getBoolean() {
      // Only the first byte counts, matching the single 0 or 1 byte that the boolean constructor
      // writes.
      if ((data == null) || (data.length == 0) || (data[0] == 0)) {
	      return false;
      }
      return true;
   }

   public NameValue toName() {  return new NameValue(this);  }
   
   public String toRawString() {
   	// The hibyte constructor maps each byte to one char with a zero high byte, with no UTF-8
   	// decoding.
   	return new String(this.data, 0);
   }

   public int asInt() {
   	return getInt();
   }

   protected byte[] data;        // may be null
   /**
    * Set only by a successful parse, and reported by isValid.
    */
   protected boolean decoded = false;
}
