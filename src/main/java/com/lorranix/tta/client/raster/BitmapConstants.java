/*
 * Integer constants and a bit-mask table shared by inheritance. Bitmap's run-length decoder uses
 * SHIFT_12 and LOW_12_BITS to split a 16-bit run header into a 4-bit size and a 12-bit count.
 */
package com.lorranix.tta.client.raster;

class BitmapConstants
{
  protected static final int BLOCK_WIDTH = 16;
  protected static final int BLOCK_HEIGHT = 16;

  protected static final int CODE_SKIP = 0;
  protected static final int CODE_RAW = 1;
  protected static final int CODE_RLE = 2;
  protected static final int CODE_FILL = 3;
  protected static final int CODE_COPY = 4;
  protected static final int CODE_XOR = 5;
  protected static final int CODE_OR = 6;
  protected static final int CODE_AND = 7;
  protected static final int CODE_COMBINED = 8;
  /**
   * Keeps the low three bits, so the codes 0 to 7 pass through unchanged and 8 masks to 0.
   */
  protected static final int CODE_MASK = 7;

  protected static final int FLAG_HIGH = 0x80;
  protected static final int FLAG_MID = 0x40;
  protected static final int FLAG_LOW = 0x20;
  protected static final int NO_FLAGS = 0;

  /**
   * Together with HIGH_BIT, this splits a byte into its top bit and its low seven bits.
   */
  protected static final int MAX_SEVEN_BITS = 0x7f;
  protected static final int LOW_THREE_BITS = 0x07;
  protected static final int HIGH_BIT = 0x80;
  /**
   * Equals 0xfff (4095), the largest run count a header can hold.
   */
  protected static final int LOW_12_BITS = (1 << 12) -1;
  protected static final int SHIFT_12 = 12;

  // Masks of the n lowest bits, indexed by n.
  protected static byte [] LOW_BIT_MASKS = { (byte)0x00,
    (byte)0x01, (byte)0x03, (byte)0x07, (byte)0x0f,
    (byte)0x1f, (byte)0x3f, (byte)0x7f, (byte)0xff };

  protected static final int SUB_4 = 4;
  protected static final int SUB_2 = 2;
  protected static final int SUB_1 = 1;
  protected static final int STRIDE_4 = 4;
  protected static final int STRIDE_8 = 8;

  protected static final int BIT_7 = 0x80;
  protected static final int BIT_6 = 0x40;
  protected static final int BIT_4 = 0x10;
  protected static final int BIT_5 = 0x20;
  protected static final int BIT_1 = 0x02;
  protected static final int BIT_0 = 0x01;

  protected static final int PATTERN_55 = 0x55;
  protected static final int PATTERN_D8 = 0xd8;

  protected static final int MODE_ZERO = 0;
  protected static final int MODE_ONE = 1;
}
