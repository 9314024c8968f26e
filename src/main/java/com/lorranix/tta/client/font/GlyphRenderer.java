/*
 * Draws terminal characters into cells from glyph images kept in a cache keyed by character code.
 * setFontMetrics should run before cacheGlyph and the draw methods, because each GlyphCanvas is
 * built with the cellWidth and cellHeight current at that moment, and those fields start at 0.
 * paintCell clears a cell in the background colour and hands off to drawGlyph. drawGlyphs calls
 * drawGlyph once per character, so subclasses change how single characters look by overriding
 * drawGlyph.
 */
package com.lorranix.tta.client.font;

import java.awt.Font;
import java.awt.Graphics;
import java.util.Hashtable;

class GlyphRenderer {
  /**
   * Maps Integer character codes to GlyphCanvas objects; the shown code only adds entries,
   * replacing any earlier one for the same code.
   */
  private Hashtable glyphCache;
  protected int baseline;
  protected int cellHeight;
  protected int cellWidth;
  protected boolean monospaced;
  protected Font font;
  protected TerminalCanvas observer;

  public GlyphRenderer(TerminalCanvas aTerminalCanvas) {
    observer = aTerminalCanvas;
    glyphCache = new Hashtable();
  }

  public void cacheGlyph(int charCode, byte[] bitmapData, int offset, int bytesPerRow, int rowCount, CellStyle aStyle) {
    glyphCache.put(new Integer(charCode), new GlyphCanvas(bitmapData, offset, bytesPerRow, rowCount, aStyle, observer, cellWidth, cellHeight));
  }

  public void setFontMetrics(Font aFont, int cellWidth, int cellHeight, int baseline, boolean monospaced) {
    font = aFont;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.baseline = baseline;
    this.monospaced = monospaced;
  }

  public int getCellHeight() {
    return cellHeight;
  }

  public int getCellWidth() {
    return cellWidth;
  }

  /**
   * Fills the cell with the background colour and draws the glyph in the text colour. With no
   * options the base drawGlyph draws only a glyph that is already cached.
   */
  public final void paintCell(Graphics g, char newChar, int width, int height, CellStyle aStyle) {
    byte anOptions = 0;
    g.setPaintMode();
    g.setFont(font);
    g.setColor(observer.getBackgroundColor(aStyle));
    g.fillRect(0, 0, width, height);
    g.setColor(observer.getTextColor(aStyle));
    drawGlyph(g, newChar, 0, 0, width, height, aStyle, anOptions);
  }

  protected void drawGlyph(Graphics g, char c, int x, int y, int width, int height, CellStyle aStyle, byte options) {
    Integer hashKey = new Integer(c);
    GlyphCanvas aGlyphCanvas = (GlyphCanvas) glyphCache.get(hashKey);
    // Only a call with options builds a missing glyph from this renderer; with options 0 an
    // uncached character draws nothing.
    if ((options != 0) && (aGlyphCanvas == null)) {
      aGlyphCanvas = new GlyphCanvas(this, c, aStyle, observer, cellWidth, cellHeight);
      glyphCache.put(hashKey, aGlyphCanvas);
    }
    if (aGlyphCanvas != null) {
      if (options == 0) {
        g.drawImage(aGlyphCanvas.getImage(aStyle, cellWidth, cellHeight), x, y, observer);
      } else {
        // Example with cellWidth 8 and cellHeight 16: double height plus top half (0x05) uses an
        // 8x32 image and copies source rows 0 to 16 into a 16-pixel-high target. Double height
        // alone copies rows 16 to 32, the lower half, and double width alone (0x02) draws the
        // whole 16x16 image.
        boolean isTopBot = (options & TerminalConstants.glyphDoubleHeight) != 0;
        boolean isLeftRight = (options & TerminalConstants.glyphDoubleWidth) != 0;
        int actualWidth = isLeftRight ? (2 * cellWidth) : cellWidth;
        int actualHeight = isTopBot ? (2 * cellHeight) : cellHeight;
        if ((!isTopBot) && isLeftRight) {
          g.drawImage(aGlyphCanvas.getImage(aStyle, actualWidth, actualHeight), x, y, observer);
        } else if ((options & TerminalConstants.glyphTopHalf) != 0) {
          g.drawImage(aGlyphCanvas.getImage(aStyle, actualWidth, actualHeight), x, y, x + actualWidth, y + cellHeight, 0, 0, actualWidth, cellHeight, observer);
        } else {
          g.drawImage(aGlyphCanvas.getImage(aStyle, actualWidth, actualHeight), x, y, x + actualWidth, y + cellHeight, 0, cellHeight, actualWidth, actualHeight, observer);
        }
      }
    }
  }

  public void drawGlyphs(Graphics g, char[] newCharArray, int startIndex, int length, int x, int y, CellStyle aStyle, byte options) {
    // Every character advances x by the same step, so with cellWidth 8 and double width, three
    // characters land at x, x+16 and x+32 while y stays fixed.
    int adjustedWidth = (options & TerminalConstants.glyphDoubleWidth) != 0 ? (2 * cellWidth) : cellWidth;
    for (int i = startIndex; i < startIndex + length; i++) {
      drawGlyph(g, newCharArray[i], x, y, adjustedWidth, cellHeight, aStyle, options);
      x += adjustedWidth;
    }
  }
}
