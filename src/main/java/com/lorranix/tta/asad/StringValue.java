/*
 * Extends the length-prefixed byte value with a text form. Content made only of ASCII characters
 * is held in text, and anything else as UTF-8 bytes in data. Both forms share one wire layout, a
 * 4-byte little-endian length and then the bytes, so parse, copyTo, getLength and sizeInBytes each
 * branch on which form is present. decodeUtf8 turns the byte form into characters, and switches
 * the value to text when it finds no non-ASCII byte.
 */
package com.lorranix.tta.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.lorranix.q.packet.TvPacket;

public class StringValue extends BinaryValue {
   public void writeFields(PacketWriter w)
      {
         if (text != null) {
   	   // The bit width is the character count times 8 because text holds only ASCII, one byte per
   	   // character.
   	   w.field(text.length()*8, "AsadString", "0000", toString());
         } else if (data != null) {
   	   w.field(data.length*8, "AsadString", "0000", toString());
         }
      }
   public String getTypeName() {  return "AsadString";  }
   
   public StringValue() {  super(); }
   public StringValue(TvPacket packet) {  super(packet); }
   public StringValue(BinaryValue value) {  super(value); }
   public StringValue(String value) {
      super();
      // Null or empty input leaves both text and data null, which reads back as an empty string.
      if (value == null || value.length() == 0) {
   	this.data = null;
      } else {
   	this.text = value;
   	for (int i = value.length()-1; i >= 0; --i) {
   	   // A single char above 127 moves the whole value to UTF-8 bytes.
   	   if (value.charAt(i) > 127) { this.text = null; data = toUtf8Bytes(value); return; }
   	}
      }
   }

   public String toString() {  return getString(); }
   
   public String getString() {
      if (text != null) { return text; }
      return decodeUtf8().toString();
   }
   
   public StringBuffer decodeUtf8() {
   	if (text != null) {
   		return new StringBuffer(text);
   	}
      if (data == null) {
   	   return new StringBuffer();
      }
      int remaining = data.length;
      int pos = 0;
      StringBuffer buf = new StringBuffer();
      boolean asciiOnly = true;
      while (remaining > 0) {
   	 // Java bytes are signed, so negative values are shifted into the range 0 to 255.
   	 int b0 = (data[pos] >= 0) ? data[pos] : 256 + data[pos];
   	 if (b0 < 0x80) {
   	    buf.append((char)b0);
   	    pos += 1;
   	    remaining -= 1;
   	    continue;
   	 }
   	 asciiOnly = false;
   	 int b1 = (remaining < 2) ? 0 : (data[pos+1] >= 0) ? data[pos+1] : 256 + data[pos+1];
   	 if (b0 < 0xE0) {
   	    if (remaining >= 2 && b1 >= 0x80) {
   	       // Example: C3 A9 gives (0xC3-0xC0)*0x40 + (0xA9-0x80) = 3*64 + 41 = 233, which is 'é'.
   	       buf.append((char)((b0 - 0xC0)*0x40 + (b1 - 0x80)));
   	       pos += 2;
   	       remaining -= 2;
   	       continue;
   	    }
   	 } else {
   	    int b2 = (remaining < 3) ? 0 : (data[pos+2] >= 0) ? data[pos+2] : 256 + data[pos+2];
   	    if (b0 < 0xF0 && remaining >= 3 && b1 >= 0x80 && b2 >= 0x80) {
   	       buf.append((char)((b0 - 0xE0)*0x1000 + (b1 - 0x80)*0x40 + (b2 - 0x80)));
   	       pos += 3;
   	       remaining -= 3;
   	       continue;
   	    }
   	 }
   	 break;
      }
      // A sequence the loop cannot decode ends it with bytes still left over.
      if (remaining > 0) {
   	 throw new IllegalArgumentException("invalid invocation of com.jalnotor.tta.common.asad.AsadString.toUTF8String()");
      }
      // pure ASCII content is kept as text from now on
      if (asciiOnly) {
   	 data = null;
   	 text = buf.toString();
      }
      return buf;
   }

   public int getInt() {
      // Throws NumberFormatException when the text is not a decimal integer.
      return Integer.parseInt(getString());
   }

   public long getLong() {
      return Long.parseLong(getString());
   }

   public String toRawString() {
      if (text != null) { return text; }
      return super.toRawString();
   }

   public NameValue toName() {
      if (text == null) { return new NameValue(this); }
      return new NameValue(text);
   }

   public int asInt() {
      return getInt();
   }

   public boolean equals(Object o) {
      // Compares the decoded text, so any object whose toString matches counts as equal.
      return o != null && toString().equals(o.toString());
   }

    public boolean parse(TvPacket packet) {
   	 
   	 packet.alignToByte();
   	 // Falls back to the binary parser, which repeats the checks and fails when the prefix or the
   	 // body is short.
   	 if (packet.remaining() < 4) {
   	    return super.parse(packet);
   	 }
   	 int len = packet.peekByte(0) | packet.peekByte(1) << 8 | packet.peekByte(2) << 16 | packet.peekByte(3) << 24;
   	 if (len < 0 || packet.remaining() - 4 < len) {
   	    return super.parse(packet);
   	 }
   	 // only plain ASCII is stored as text, anything else goes through the binary parser
   	 int pos = packet.getReadPos() + 4;
   	 byte[] data = packet.getData();
   	 for (int i=0; i < len; i += 1) {
   	   if (data[pos+i] < 0) {
   	      return super.parse(packet);
   	   }
   	 }
   	 // The hibyte constructor turns each ASCII byte into one char.
   	 this.text = new String(data, 0, pos, len);
   	 packet.advance(4);
   	 packet.advance(len);
   	 return (this.decoded=true);
      }

   public void copyTo(TvPacket dst)
      {
   	 if (this.text == null) {
   	    super.copyTo(dst);
   	    return;
   	 }
   	 int len = this.text.length();
   	 // The deprecated getBytes keeps the low 8 bits of each char, which for ASCII text is the
   	 // exact byte.
   	 dst.writeIntLe(len);
   	 this.text.getBytes(0, len, dst.getData(), dst.getReadPos());
   	 dst.advance(len);
      }

   public int getLength() {
      if (text != null) {
   	   return text.length();
      } else {
   	   return super.getLength();
      }
   }
   public int sizeInBytes() {   return 4 + getLength();  }

   public byte[] getBytes() {
      if (text == null) { 
   	   return super.getBytes();
      } else {
   	 int size = this.text.length();
   	 byte[] value = new byte[size];
   	 this.text.getBytes(0, size, value, 0);
   	 return value;
      }
   }

   String text;
}
