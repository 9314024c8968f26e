/*
 * Gathers named constants in an interface, where every field is implicitly public, static and
 * final. Most are small byte codes grouped by prefix. Of these, the shown renderers read only the
 * glyph option bits, which callers combine with bitwise OR into the byte passed as options. The
 * remaining groups give terminal type names, single-bit int masks and a default column count of
 * 80.
 */
package com.lorranix.tta.client.font;

public interface TerminalConstants {
  public int version = 1;
  /**
   * The command codes skip 25, 28, 29 and 37 to 39.
   */
  public byte command1 = 1;
  public byte command2 = 2;
  public byte command3 = 3;
  public byte command4 = 4;
  public byte command5 = 5;
  public byte command6 = 6;
  public byte command7 = 7;
  public byte command8 = 8;
  public byte command9 = 9;
  public byte command10 = 10;
  public byte command11 = 11;
  public byte command12 = 12;
  public byte command13 = 13;
  public byte command14 = 14;
  public byte command15 = 15;
  public byte command16 = 16;
  public byte command17 = 17;
  public byte command18 = 18;
  public byte command19 = 19;
  public byte command20 = 20;
  public byte command21 = 21;
  public byte command22 = 22;
  public byte command23 = 23;
  public byte command24 = 24;
  public byte command26 = 26;
  public byte command27 = 27;
  public byte command30 = 30;
  public byte command31 = 31;
  public byte command32 = 32;
  public byte command33 = 33;
  public byte command34 = 34;
  public byte command35 = 35;
  public byte command36 = 36;
  public byte command40 = 40;
  public byte command41 = 41;
  public byte command42 = 42;
  public byte command43 = 43;
  public byte command44 = 44;
  public byte command45 = 45;
  public byte command46 = 46;
  public byte command47 = 47;
  public byte command48 = 48;
  public byte command49 = 49;
  public byte command50 = 50;
  public byte command51 = 51;
  public byte command52 = 52;
  public byte state0 = 0;
  public byte state1 = 1;
  public byte state2 = 2;
  public byte parameter0 = 0;
  public byte parameter1 = 1;
  public byte parameter2 = 2;
  public byte parameter3 = 3;
  public byte parameter4 = 4;
  public byte parameter5 = 5;
  public byte parameter6 = 6;
  public byte parameter7 = 7;
  public byte parameter8 = 8;
  public byte parameter9 = 9;
  public byte parameter10 = 10;
  public byte parameter11 = 11;
  public byte parameter12 = 12;
  public byte parameter13 = 13;
  public byte parameter14 = 14;
  public byte parameter15 = 15;
  public byte parameter16 = 16;
  public byte parameter17 = 17;
  public byte level0 = 0x0000;
  public byte level1 = 0x0001;
  public byte level2 = 0x0002;
  public byte level3 = 0x0003;
  // Option bits for glyph drawing in GlyphRenderer.
  public byte glyphNormal = 0x0000;
  /**
   * Double height makes GlyphRenderer use a 2×cellHeight image and show one half of it. ORing two
   * of these bytes yields an int, so the result needs a cast back to byte, e.g.
   * (byte)(glyphDoubleHeight | glyphTopHalf) is 0x05.
   */
  public byte glyphDoubleHeight = 0x0001;
  public byte glyphDoubleWidth = 0x0002;
  public byte glyphTopHalf = 0x0004;
  /**
   * GlyphRenderer never tests this bit: any nonzero option that is neither double width alone nor
   * carries glyphTopHalf draws the lower half.
   */
  public byte glyphBottomHalf = 0x0008;
  public byte type1 = 0x0001;
  public byte type2 = 0x0002;
  public byte type3 = 0x0003;
  public byte type4 = 0x0004;
  public byte type5 = 0x0005;
  public byte type6 = 0x0006;
  public byte flag4 = 0x0004;
  public byte flag2 = 0x0002;
  public byte flag8 = 8;
  public byte flag1 = 1;
  public byte switchOff = 0;
  public byte switchOn = 1;
  public byte selection0 = 0x0000;
  public byte selection1 = 0x0001;
  public byte selection2 = 0x0002;
  public byte option0 = 0x0000;
  public byte option1 = 0x0001;
  public byte option2 = 0x0002;
  public String terminalTypeAnsi = "ANSI";
  public String terminalTypeVt420 = "VT420";
  public String terminalTypeWyse60 = "WYSE60";
  public byte emulation0 = 0x0000;
  public byte emulation1 = 0x0001;
  public byte emulation2 = 0x0002;
  public int mask1 = 0x0001;
  public int mask2 = 0x0002;
  public int mask4 = 0x0004;
  public int mask8 = 0x0008;
  /**
   * These two masks are int because 0x80 is 128, one past the largest byte.
   */
  public int mask64 = 0x0040;
  public int mask128 = 0x0080;
  public int defaultColumns = 80;
  public int index0 = 0x0000;
  public int index1 = 0x0001;
  public int index2 = 0x0002;
  public int index3 = 3;
  public int count3 = 0x0003;
  /**
   * Typed short because 128 exceeds byte's maximum of 127.
   */
  public short size128 = 0x0080;
  public int limit3 = 3;
}
