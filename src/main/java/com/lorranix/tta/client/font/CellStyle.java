package com.lorranix.tta.client.font;

import java.awt.Rectangle;

/**
 * Per-cell text attributes, cell metrics and a screen rectangle. Styles are matched on attributes
 * and metrics only; see sameStyle.
 */
class CellStyle {
  private boolean bold;
  private boolean wide;
  private boolean italic;
  private boolean underline;
  private boolean blink;
  private int width;
  private int advance;
  private int wideWidth;
  private int height;
  private Rectangle bounds;

  public CellStyle() {
    // Arguments run advance, height, wideWidth, width, which is not the field order. The defaults
    // are blink on, advance 0, height 1, wideWidth 7 and width 0, so getEffectiveWidth gives 7
    // while getCellWidth gives 0.
    setStateWithBounds(false, false, false, false, true, 0, 1, 7, 0, new Rectangle());
  }

  public CellStyle(boolean isBold, boolean isWide, boolean isItalic, boolean isUnderline, boolean isBlink, int anAdvance, int aHeight, int aWideWidth, int aWidth, Rectangle bounds) {
    setStateWithBounds(isBold, isWide, isItalic, isUnderline, isBlink, anAdvance, aHeight, aWideWidth, aWidth, bounds);
  }

  /**
   * Gets its own copy of the source's bounds. A null bounds in the source throws
   * NullPointerException.
   */
  public CellStyle(CellStyle aCellStyle) {
    setStateWithBounds(aCellStyle.bold, aCellStyle.wide, aCellStyle.italic, aCellStyle.underline, aCellStyle.blink, aCellStyle.advance, aCellStyle.height, aCellStyle.wideWidth, aCellStyle.width, aCellStyle.bounds);
  }

  /**
   * Copies attributes and metrics only; this style's bounds stay as they were.
   */
  public final void copyFrom(CellStyle aCellStyle) {
    setState(aCellStyle.bold, aCellStyle.wide, aCellStyle.italic, aCellStyle.underline, aCellStyle.blink, aCellStyle.advance, aCellStyle.height, aCellStyle.wideWidth, aCellStyle.width);
  }

  private final void setState(boolean isBold, boolean isWide, boolean isItalic, boolean isUnderline, boolean isBlink, int anAdvance, int aHeight, int aWideWidth, int aWidth) {
    bold = isBold;
    wide = isWide;
    italic = isItalic;
    underline = isUnderline;
    blink = isBlink;
    advance = anAdvance;
    height = aHeight;
    this.width = aWidth;
    wideWidth = aWideWidth;
  }

  private final void setStateWithBounds(boolean isBold, boolean isWide, boolean isItalic, boolean isUnderline, boolean isBlink, int anAdvance, int aHeight, int aWideWidth, int aWidth, Rectangle bounds) {
    setState(isBold, isWide, isItalic, isUnderline, isBlink, anAdvance, aHeight, aWideWidth, aWidth);
    // Copied field by field, so later changes to the caller's rectangle do not reach this style.
    this.bounds = new Rectangle();
    this.bounds.x = bounds.x;
    this.bounds.y = bounds.y;
    this.bounds.width = bounds.width;
    this.bounds.height = bounds.height;
  }

  public final boolean overlapsSameStyle(CellStyle aCellStyle) {
    // Tests whether the other bounds contain this rectangle's top-right or top-left corner.
    // contains includes the left and top edges, so this (0,0,8,16) against other (8,0,8,16)
    // matches through point (8,0).
    if (aCellStyle.bounds.contains((bounds.x + bounds.width), bounds.y) || aCellStyle.bounds.contains(bounds.x, bounds.y)) {
      return sameStyle(aCellStyle);
    }
    return false;
  }

  /**
   * Bounds are not compared.
   */
  public final boolean sameStyle(CellStyle aCellStyle) {
    if (bold == aCellStyle.bold && wide == aCellStyle.wide && italic == aCellStyle.italic && underline == aCellStyle.underline && blink == aCellStyle.blink && advance == aCellStyle.advance && height == aCellStyle.height && width == aCellStyle.width && wideWidth == aCellStyle.wideWidth) {
      return true;
    }
    return false;
  }

  public final boolean isBold() {
    return bold;
  }

  public final boolean isWide() {
    return wide;
  }

  public final boolean isItalic() {
    return italic;
  }

  public final boolean isUnderline() {
    return underline;
  }

  public final boolean isBlink() {
    return blink;
  }

  public final int getHeight() {
    return height;
  }

  public final int getCellWidth() {
    if (wide) {
      return wideWidth;
    }
    return width;
  }

  public final void setWidth(int aWidth) {
    width = aWidth;
  }

  public final int getAdvance() {
    return advance;
  }

  public final void setAdvance(int anAdvance) {
    advance = anAdvance;
  }

  /**
   * A cell that is not wide but blinks reports wideWidth; every other cell reports width, even a
   * wide one.
   */
  public final int getEffectiveWidth() {
    if ((!wide) && blink) {
      return wideWidth;
    }
    return width;
  }

  public final void setWideWidth(int aWideWidth) {
    wideWidth = aWideWidth;
  }

  public final void setBold(boolean isBold) {
    bold = isBold;
  }

  public final void setWide(boolean isWide) {
    wide = isWide;
  }

  public final void setItalic(boolean isItalic) {
    italic = isItalic;
  }

  public final void setUnderline(boolean isUnderline) {
    underline = isUnderline;
  }

  public final void setBlink(boolean isBlink) {
    blink = isBlink;
  }

  public final void setHeight(int aHeight) {
    height = aHeight;
  }

  /**
   * Returns the stored rectangle itself, so changes made by the caller alter this style.
   */
  public final Rectangle getBounds() {
    return bounds;
  }

  /**
   * Keeps the given reference without copying, unlike the constructors.
   */
  public final void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }
}
