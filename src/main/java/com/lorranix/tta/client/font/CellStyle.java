/*
 * Holds a text cell's drawing attributes together with a screen rectangle. Every constructor goes
 * through setStateWithBounds, which stores a private copy of the given rectangle. copyFrom and the
 * setters change attributes only, while setBounds keeps the caller's rectangle itself. sameStyle
 * compares the nine attribute fields, and overlapsSameStyle first requires another style's
 * rectangle to contain this one's top-left or top-right corner. The two effective-index getters
 * choose the foreground or background index from the reverse and blink flags.
 */
package com.lorranix.tta.client.font;

import java.awt.Rectangle;

/**
 * Per-cell text attributes and a screen rectangle. Styles are matched on attributes only; see
 * sameStyle.
 */
class CellStyle {
  private boolean bold;
  private boolean reverse;
  private boolean italic;
  private boolean underline;
  private boolean blink;
  private int backgroundIndex;
  private int glyphLayer;
  private int foregroundIndex;
  private int intensity;
  /**
   * Owned copy after construction, but getBounds returns and setBounds stores the live object, so
   * a caller mutating it changes this style.
   */
  private Rectangle bounds;

  public CellStyle() {
    // Arguments run glyphLayer, intensity, foregroundIndex, backgroundIndex, which is not the field
    // order. The defaults are blink on, glyphLayer 0, intensity 1, foregroundIndex 7 and
    // backgroundIndex 0, so getEffectiveForegroundIndex gives 7 while getEffectiveBackgroundIndex
    // gives 0.
    setStateWithBounds(false, false, false, false, true, 0, 1, 7, 0, new Rectangle());
  }

  public CellStyle(boolean isBold, boolean isReverse, boolean isItalic, boolean isUnderline, boolean isBlink, int aGlyphLayer, int anIntensity, int aForegroundIndex, int aBackgroundIndex, Rectangle bounds) {
    setStateWithBounds(isBold, isReverse, isItalic, isUnderline, isBlink, aGlyphLayer, anIntensity, aForegroundIndex, aBackgroundIndex, bounds);
  }

  /**
   * Reads the other style's private fields directly; its bounds are copied by value, not shared.
   */
  public CellStyle(CellStyle aCellStyle) {
    setStateWithBounds(aCellStyle.bold, aCellStyle.reverse, aCellStyle.italic, aCellStyle.underline, aCellStyle.blink, aCellStyle.glyphLayer, aCellStyle.intensity, aCellStyle.foregroundIndex, aCellStyle.backgroundIndex, aCellStyle.bounds);
  }

  /**
   * Leaves this style's bounds untouched, so a style can take another's attributes while keeping
   * its own position.
   */
  public final void copyFrom(CellStyle aCellStyle) {
    setState(aCellStyle.bold, aCellStyle.reverse, aCellStyle.italic, aCellStyle.underline, aCellStyle.blink, aCellStyle.glyphLayer, aCellStyle.intensity, aCellStyle.foregroundIndex, aCellStyle.backgroundIndex);
  }

  private final void setState(boolean isBold, boolean isReverse, boolean isItalic, boolean isUnderline, boolean isBlink, int aGlyphLayer, int anIntensity, int aForegroundIndex, int aBackgroundIndex) {
    bold = isBold;
    reverse = isReverse;
    italic = isItalic;
    underline = isUnderline;
    blink = isBlink;
    glyphLayer = aGlyphLayer;
    intensity = anIntensity;
    this.backgroundIndex = aBackgroundIndex;
    foregroundIndex = aForegroundIndex;
  }

  private final void setStateWithBounds(boolean isBold, boolean isReverse, boolean isItalic, boolean isUnderline, boolean isBlink, int aGlyphLayer, int anIntensity, int aForegroundIndex, int aBackgroundIndex, Rectangle bounds) {
    setState(isBold, isReverse, isItalic, isUnderline, isBlink, aGlyphLayer, anIntensity, aForegroundIndex, aBackgroundIndex);
    // A fresh Rectangle keeps later edits to the caller's rectangle from reaching this style; a
    // null bounds argument throws NullPointerException on the next line.
    this.bounds = new Rectangle();
    this.bounds.x = bounds.x;
    this.bounds.y = bounds.y;
    this.bounds.width = bounds.width;
    this.bounds.height = bounds.height;
  }

  public final boolean overlapsSameStyle(CellStyle aCellStyle) {
    // Rectangle.contains includes the left edge but not the right, and both points share y.
    // Example: this at x=10, width=8; another at x=0, width=12 contains 10 and so goes on to
    // compare attributes, while width 10 contains neither 10 nor 18 and gives false.
    if (aCellStyle.bounds.contains((bounds.x + bounds.width), bounds.y) || aCellStyle.bounds.contains(bounds.x, bounds.y)) {
      return sameStyle(aCellStyle);
    }
    return false;
  }

  public final boolean sameStyle(CellStyle aCellStyle) {
    // Bounds are left out, so cells anywhere on screen match when all nine attributes agree.
    if (bold == aCellStyle.bold && reverse == aCellStyle.reverse && italic == aCellStyle.italic && underline == aCellStyle.underline && blink == aCellStyle.blink && glyphLayer == aCellStyle.glyphLayer && intensity == aCellStyle.intensity && backgroundIndex == aCellStyle.backgroundIndex && foregroundIndex == aCellStyle.foregroundIndex) {
      return true;
    }
    return false;
  }

  public final boolean isBold() {
    return bold;
  }

  public final boolean isReverse() {
    return reverse;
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

  public final int getIntensity() {
    return intensity;
  }

  /**
   * Reverse swaps in the foreground index. With foreground 7 and background 0 this gives 0, or 7
   * once reverse is set.
   */
  public final int getEffectiveBackgroundIndex() {
    if (reverse) {
      return foregroundIndex;
    }
    return backgroundIndex;
  }

  public final void setBackgroundIndex(int aBackgroundIndex) {
    backgroundIndex = aBackgroundIndex;
  }

  public final int getGlyphLayer() {
    return glyphLayer;
  }

  public final void setGlyphLayer(int aGlyphLayer) {
    glyphLayer = aGlyphLayer;
  }

  /**
   * A cell that is not reverse but blinks reports foregroundIndex; every other cell reports
   * backgroundIndex, even a reverse one.
   */
  public final int getEffectiveForegroundIndex() {
    // Example with foreground 7 and background 0: reverse off and blink on gives 7; clearing blink
    // gives 0; setting reverse gives 0 whatever blink is.
    if ((!reverse) && blink) {
      return foregroundIndex;
    }
    return backgroundIndex;
  }

  public final void setForegroundIndex(int aForegroundIndex) {
    foregroundIndex = aForegroundIndex;
  }

  public final void setBold(boolean isBold) {
    bold = isBold;
  }

  public final void setReverse(boolean isReverse) {
    reverse = isReverse;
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

  public final void setIntensity(int anIntensity) {
    intensity = anIntensity;
  }

  public final Rectangle getBounds() {
    return bounds;
  }

  /**
   * Stores the reference as given, unlike the constructors; a null here makes overlapsSameStyle
   * throw.
   */
  public final void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }
}
