package com.lorranix.tta.client.raster;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream {
   private static final int BYTE_BITS = 8;

   private static final int[] lowBitMasks = {
      0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff };

   private static final int[] bitMasks2 = {
      0, 0x2, 0x6, 0xe, 0x1e, 0x3e, 0x7e, 0xfe, 0x0 };

   private static final int[] bitMasks4 = {
      0, 0x4, 0xc, 0x1c, 0x3c, 0x7c, 0xfc, 0x0, 0x0 };

   private static final int[] bitMasks8 = {
      0, 0x8, 0x18, 0x38, 0x78, 0xf8, 0x0, 0x0, 0x0 };

   private static final int[] bitMasks16 = {
      0, 0x10, 0x30, 0x70, 0xf0, 0x0, 0x0, 0x0, 0x0 };

   private static final int[] bitMasks32 = {
      0, 0x20, 0x60, 0xe0, 0x0, 0x0, 0x0, 0x0, 0x0 };

   private static final int[] bitMasks64 = {
      0, 0x40, 0xc0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

   private static final int[] bitMasks128 = {
      0, 0x80, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };

   /**
    * Row msOffset, column numBits holds a mask of numBits bits starting at bit msOffset, counted
    * from the low end. For example, bitMaskTable[2][3] is 0x1c, which is bits 2 to 4. Masks that
    * would run past bit 7 are 0.
    */
   private static final int[][] bitMaskTable = {
      lowBitMasks,
      bitMasks2,
      bitMasks4,
      bitMasks8,
      bitMasks16,
      bitMasks32,
      bitMasks64,
      bitMasks128 };

   //////////////////////////////////////////////////////////////////////

   private InputStream source;    // source of bits, at byte granularity
   private byte[] singleByte =
      new byte[1];                // buffer to read one byte from source
   private int bytesRead;         // bytes consumed from source

   /**
    * Bits of singleByte are used from the low end, so the next unread bit is at BYTE_BITS -
    * bitsLeft.
    */
   private int bitsLeft;          // bits left in singleByte

   public BitInputStream(InputStream source) {
      this.source = source;
      bytesRead = 0;
      clearBitBuffer();
   }

   // reset bit parser
   public final void clearBitBuffer() {
      bitsLeft = 0;
   }

   //////////////////////////////////////////////////////////////////////

   // Read nb bits from this buffer, or from the I/O stream, and return
   // them in the low order end of an int.
   public final int readBits(int bitsWanted) throws IOException {
      // Bits read earlier land lower in the result. From byte 0xB4, readBits(3) gives 4, and a
      // following readBits(3) gives 6 (bits 3 to 5).
      int bits = 0;
      int totalOffset = 0;

      // An empty buffer always costs one byte from source, even for a zero-bit request.
      if (bitsLeft == 0) {
         int available = source.read(singleByte, 0, 1);
         if (available == -1)
            throw new EOFException();
         else
            bytesRead++;
         bitsLeft = BYTE_BITS;
      }

      // Take what is left of the current byte, then refill; each new byte's bits sit above those
      // already taken.
      while (bitsWanted > bitsLeft) {
         bits |= (extractBits(singleByte[0],
                              BYTE_BITS-bitsLeft,
                              bitsLeft)
                  << totalOffset);
         totalOffset += bitsLeft;
         bitsWanted -= bitsLeft;
         bitsLeft = BYTE_BITS;
         int available = source.read(singleByte, 0, 1);
         if (available == -1)
            throw new EOFException();
         else
            bytesRead++;
      }

      // we know bitsWanted <= bitsLeft
      bits |= (extractBits(singleByte[0],
                           BYTE_BITS - bitsLeft,
                           bitsWanted)
               << totalOffset);

      bitsLeft -= bitsWanted;
      return bits;
   }

   // Read nbits from this buffer, or from the I/O stream, and return
   // them in the low order end of an int, reversing bits.  For example,
   // if bits are read from left to right, the first bit is the leftmost
   // and the last bit is the rightmost.  If we wanted to take the input
   // and reverse it, the first bit should be treated as the rightmost and
   // the last bit treated as the leftmost, or 000=000, 001=100, 010=010,
   // 011=110, 100=001, 101=101, &c.
   public final int readReversedBits(int bitsWanted) throws IOException {
      return reverseBits(bitsWanted, readBits(bitsWanted));
   }


   // Drop any buffered bits and read exactly numBytes bytes from the
   // source into bytes, starting at offset.
   public final int readBytes(byte[] bytes, int offset, int numBytes)
      throws IOException {
      // Leftover bits of a partly read byte are dropped, so byte data always starts on a byte
      // boundary.
      bitsLeft = 0;
      int nbTotal = 0;
      while (nbTotal < numBytes) {
         // InputStream.read may return fewer bytes than asked, so loop until all numBytes have
         // arrived.
         int numRead = source.read(bytes, offset + nbTotal, numBytes - nbTotal);
         if (numRead == -1)
            throw new EOFException();
         else
            nbTotal += numRead;
         bytesRead += numRead;
      }
      return numBytes;
   }

   //////////////////////////////////////////////////////////////////////

   private final int extractBits(byte sourceByte, int msOffset, int numBits) {
      // The & 0xff stops the byte's sign bit from spreading into the int before the shift.
      return ((sourceByte & 0xff & bitMaskTable[msOffset][numBits]) >>> msOffset);
   }

   /**
    * Shifts the low numBits bits out of in and rebuilds them in opposite order. The final shift
    * undoes the extra shift made on the last pass.
    */
   private final int reverseBits(int numBits, int in) {
      int out = 0;

      do {
         out |= (in & 0x1);
         in >>= 1;
         out = out << 1;
      } while (--numBits > 0);
      out = out >>> 1;

      return out;
   }
   public final int getBytesRead() {
       return bytesRead;
   }
}
